// Stand-in for the R class of the Calligraphy 2.3.0 aar (its classes.jar references R but does not
// ship it): the 2 fields its classes read, with the values from the aar's R.txt.
package uk.co.chrisjenx.calligraphy;

public final class R {
    public static final class attr {
        public static int fontPath = 0x7f010001;
    }

    public static final class id {
        public static int calligraphy_tag_id = 0x7f0a0004;
    }
}
