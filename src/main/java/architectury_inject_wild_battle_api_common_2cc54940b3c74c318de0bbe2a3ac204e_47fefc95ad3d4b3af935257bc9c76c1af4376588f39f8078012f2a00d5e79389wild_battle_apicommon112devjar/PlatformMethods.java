/*
 * Reports which platform this build targets: getCurrentTarget always returns the fixed string
 * "fabric".
 */
package architectury_inject_wild_battle_api_common_2cc54940b3c74c318de0bbe2a3ac204e_47fefc95ad3d4b3af935257bc9c76c1af4376588f39f8078012f2a00d5e79389wild_battle_apicommon112devjar;

public final class PlatformMethods {
  public static String getCurrentTarget() {
    return "fabric";
  }
}
