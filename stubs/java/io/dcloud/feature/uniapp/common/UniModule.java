// Stand-in for the app runtime's module base class (served by no registry): the runtime sets
// both fields to the SDK instance of the page that loads the module.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mWXSDKInstance;
    public UniSDKInstance mUniSDKInstance;
}
