/*
 * Declares the injection method for MainActivity, which the activity-level component ActivityC
 * implements.
 */
package cn.obvonex.fabric.inspection;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
