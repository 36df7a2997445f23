/*
 * Groups the seed, configuration and settings of one profile. Each part starts as a fresh default
 * object, and the setters ignore a null argument, so the getters never return null.
 */
package com.valvodex.nfcburner2.profile_entities;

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

    /**
     * Returns the held object itself, not a copy, so edits made through it change this profile.
     */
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
