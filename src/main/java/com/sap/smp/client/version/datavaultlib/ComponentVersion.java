package com.sap.smp.client.version.datavaultlib;

/**
 * Static helper class that provides component's version information.
 */
public final class ComponentVersion {

	/** Returns the resolved group which component belongs to. */
	public static final String getGroup() { return "com.sap.smp.sdk.android"; };

	/** Returns the resolved artifact which component belongs to. */
	public static final String getArtifact() { return "DataVaultLib"; };
	
	/** Returns the component's version. */
	public static final String getVersion() { return "3.16.4"; };

	/** Returns the component's build time (yyyy:MM:dd:HH:mm). */
	public static final String getBuildTime() { return "2018:01:16:07:18"; };

	/** Returns the component's git commit hash from which it was built. */
	public static final String getGitCommit() { return "8641869974071d5443a49e5cddcc2c0f677e2b0f"; };

	/** Returns the component's git branch from which it was built. */
	public static final String getGitBranch() { return "n/a"; };

	/**
	 * Returns all information about component (group, artifact, version, build_time, git_commit, 
	 * git_branch) in one pretty-printed String.
	 */
	public static final String getAllInfo() { return	"[group: " + getGroup() + "] " +
							  						"[artifact: " + getArtifact() + "] " +
							  						"[version: " + getVersion() + "] " +
							  						"[buildTime: " + getBuildTime() + "] " +
							  						"[gitCommit: " + getGitCommit() + "] " +
							  						"[gitBranch: " + getGitBranch() + "]";
	};
}
