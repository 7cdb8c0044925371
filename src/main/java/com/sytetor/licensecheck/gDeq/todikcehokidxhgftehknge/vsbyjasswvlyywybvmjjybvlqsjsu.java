/*
 * Holds two integer constants and no other code.
 */
package com.sytetor.licensecheck.gDeq.todikcehokidxhgftehknge;

public final class vsbyjasswvlyywybvmjjybvlqsjsu {
    public static final int GFRODEIYLR = 1686770401;
    public static final int VHSWLFLAHW = -1661184707;
}
