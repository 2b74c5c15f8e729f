/*
 * Holds version-gating data as strings (force_update, latest_version, a semicolon-separated
 * supported_versions) and decides whether this build may keep running. The class is Serializable,
 * so it can be passed between components.
 */
package com.lordevia.wrapper;

import java.io.Serializable;

public class SBVersion implements Serializable
{
    String force_update, latest_version, supported_versions;

    public String getSupported_versions() {
        return supported_versions;
    }

    public void setSupported_versions(String supported_versions) {
        this.supported_versions = supported_versions;
    }

    public SBVersion(String force_update, String latest_version, String supported_versions)
    {
        this.force_update = force_update;
        this.latest_version = latest_version;
        this.supported_versions = supported_versions;
    }

    public SBVersion(String force_update, String latest_version)
    {
        this.force_update = force_update;
        this.latest_version = latest_version;
    }

    public SBVersion()
    {

    }
    
    /**
     * Requires force_update to be non-null. supported_versions is read only when force_update is
     * anything other than "no".
     */
    public boolean isVersionSupported()
    {
        // An exact, case-sensitive match: only "no" bypasses the check, while "No" or "false" go
        // on to the version list.
        if(force_update.equals("no"))
            return true;

        boolean isSupported = false;

        // Supported version codes are separated by ';'
        String[] versions = supported_versions.split(";");
        for(int loop = 0; loop < versions.length; loop++)
        {
            // Entries must equal the fixed build code exactly; with "21464;21465" the second entry
            // matches and the result is true, while " 21465" with a leading space does not match.
            if(versions[loop].equals(String.valueOf(21465)))
            {
                isSupported= true;
                break;
            }
        }

        return isSupported;
    }

    public String getForce_update() {
        return force_update;
    }

    public void setForce_update(String force_update) {
        this.force_update = force_update;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public void setLatest_version(String latest_version) {
        this.latest_version = latest_version;
    }
}
