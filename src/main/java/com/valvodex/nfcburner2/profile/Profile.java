/*
 * Bundles a seed, a configuration and a settings object, each created with its defaults. Because
 * the setters ignore null and keep the current part, the getters never return null. They return
 * the live objects, so changes made through them go straight into the profile.
 */
package com.valvodex.nfcburner2.profile;

public class Profile {
    private ProfileSeed profileSeed = new ProfileSeed();
    private ProfileConfiguration profileConfiguration = new ProfileConfiguration();
    private ProfileSettings profileSettings = new ProfileSettings();

    public void setProfileSeed(ProfileSeed profileSeed) {
        if (profileSeed != null) {
            this.profileSeed = profileSeed;
        }
    }

    public void setProfileConfiguration(ProfileConfiguration profileConfiguration) {
        if (profileConfiguration != null) {
            this.profileConfiguration = profileConfiguration;
        }
    }

    public void setProfileSettings(ProfileSettings profileSettings) {
        if (profileSettings != null) {
            this.profileSettings = profileSettings;
        }
    }

    public ProfileSeed getProfileSeed() {
        return profileSeed;
    }

    public ProfileConfiguration getProfileConfiguration() {
        return profileConfiguration;
    }

    public ProfileSettings getProfileSettings() {
        return profileSettings;
    }
}
