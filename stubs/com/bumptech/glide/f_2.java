/*
 * Stand-in for Glide's shrunk GlideBuilder options: g is the decode format a module asks for.
 * The module interface d.a hands it on to the real GlideBuilder of the Glide 3 jar.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
