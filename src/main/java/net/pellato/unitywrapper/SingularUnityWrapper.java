/*
 * Connects the Singular SDK's attribution callback to Unity by registering a handler built from
 * the given object and method names.
 */
package net.pellato.unitywrapper;

import android.util.Log;

import net.pellato.sdk.Singular;

public class SingularUnityWrapper {
    public static void registerUnityAttributionDataHandler(String unityObjectName, String unityMethodName) {

        // A RuntimeException during registration is only logged, so the Unity caller never sees
        // it.
        try {
            Singular.getAttributionData(new UnityAttributionDataHandler(unityObjectName, unityMethodName));
        }catch (RuntimeException e){
            Log.d("SingularUnityWrapper", "SingularUnityWrapper::registerUnityHandler - Error: " + e.toString());
        }

    }


}
