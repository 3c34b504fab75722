// Stand-in for the JD Kepler SDK: KeplerAttachParameter (extra parameters of a page open; the app
// passes an empty one).
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
