// Stand-in for the Nativo SDK's prefetch listener (obfuscated as m.a.a.g.h_2).
package m.a.a.g;

public interface h_2 {
    /** An ad was prefetched for the section. */
    void a(a ad, String sectionUrl);

    /** No ad could be prefetched for the section. */
    void b(String sectionUrl);

    /** A status message about the section's prefetch. */
    void c(String sectionUrl, String message);
}
