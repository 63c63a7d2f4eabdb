// Stand-in for the Flurry ads SDK's error kinds (no ad network here).
package com.flurry.android.ads;

public enum FlurryAdErrorType { FETCH, RENDER, CLICK }
