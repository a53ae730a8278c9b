/*
 * Holds the program's data-format version and accepts any stored version that sorts
 * lexicographically at or before it.
 */
package cn.talreren.batch.zk;

public class Version {
  public static final String version = "talreren-batch-version.1.0";

  public static String getVersion() {
    return version;
  }

  public static boolean isCompatible(String dataVersion) {
    if (version.compareTo(dataVersion) >= 0) {
      return true;
    }
    return false;
  }
}
