// Stand-in for Audience Network's Ad: the type the listeners are told about.
package com.facebook.ads;

public interface Ad {
}
