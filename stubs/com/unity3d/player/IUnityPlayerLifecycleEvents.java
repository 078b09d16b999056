// Stand-in for the Unity engine's com.unity3d.player.IUnityPlayerLifecycleEvents (the engine is not
// part of this project): the two callbacks UnityContentView implements.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
