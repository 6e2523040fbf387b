// Stand-in for the Nativo SDK's ad event listener (obfuscated; registered with m.a.a.a#i).
package m.a.a.g;

public interface c {
    /** The ad was placed in a view. */
    void a(a ad);

    /** The ad's landing page was shown. */
    void b(a ad);
}
