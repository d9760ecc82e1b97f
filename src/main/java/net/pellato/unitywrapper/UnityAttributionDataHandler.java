/*
 * Receives attribution data as a JSON object and passes its string form to a method on a Unity
 * object through UnitySendMessage, with both names set once in the constructor.
 */
package net.pellato.unitywrapper;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.pellato.sdk.AttributionDataHandler;

import org.json.JSONObject;

public class UnityAttributionDataHandler implements AttributionDataHandler {

    private String unityObjectName;
    private String unityMethodName;

    public UnityAttributionDataHandler(String objectName, String methodName) {
         this.unityObjectName = objectName;
         this.unityMethodName = methodName;
    }

    public void handle(JSONObject attributionData) {
        try {
            // Unity gets the whole JSON object as one string argument, so the receiving method
            // must parse it itself.
            UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, attributionData.toString());
            Log.d("SingularUnityWrapper",  "UnityAttributionDataHandler::handle  - UnitySendMessage sent to method: " + unityMethodName + " on object: " + unityObjectName);
        }catch (RuntimeException e) {
                // A RuntimeException from the send is only logged, and the success log line above
                // is then skipped.
                Log.d("SingularUnityWrapper", "UnityAttributionDataHandler::handle - Error: " + e.toString());
        }

    }

}
