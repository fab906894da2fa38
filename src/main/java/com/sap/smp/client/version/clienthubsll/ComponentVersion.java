package com.sap.smp.client.version.clienthubsll;

/**
 * Build metadata returned as constants for this component. getAllInfo does not call the other
 * getters.
 */
public final class ComponentVersion {

  /**
   * <p>getGroup.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getGroup() {
    return "com.sap.smp.sdk.android";
  }

  /**
   * <p>getArtifact.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getArtifact() {
    return "ClientHubSLL";
  }

  /**
   * <p>getVersion.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getVersion() {
    return "3.16.4";
  }

  /**
   * <p>getBuildTime.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getBuildTime() {
    return "2018:01:16:07:18";
  }

  /**
   * <p>getGitCommit.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getGitCommit() {
    return "8641869974071d5443a49e5cddcc2c0f677e2b0f";
  }

  /**
   * <p>getGitBranch.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getGitBranch() {
    return "n/a";
  }

  /**
   * <p>getAllInfo.</p>
   *
   * @return a {@link java.lang.String} object.
   */
  public static final String getAllInfo() {
    // This literal repeats each getter's value in bracketed form, so editing one getter means
    // editing this string to keep them in agreement.
    return "[group: com.sap.smp.sdk.android] [artifact: ClientHubSLL] [version: 3.16.4] [buildTime: 2018:01:16:07:18] [gitCommit: 8641869974071d5443a49e5cddcc2c0f677e2b0f] [gitBranch: n/a]";
  }

}
