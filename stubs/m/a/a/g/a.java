// Stand-in for the Nativo SDK's native ad data (obfuscated as m.a.a.g.a), read from the stand-in's
// inventory (see m.a.a.a).
package m.a.a.g;

import java.util.Date;
import org.json.JSONObject;

/**
 * A missing inventory key gives campaign id 0, empty strings and a date at epoch zero, which are
 * the defaults of org.json's opt getters.
 */
public class a {
    private final String sectionUrl;
    private final int campaignId;
    private final String title;
    private final String author;
    private final Date date;
    private final String imageUrl;
    private final String article;

    public a(String sectionUrl, JSONObject json) {
        this.sectionUrl = sectionUrl;
        campaignId = json.optInt("campaignId");
        title = json.optString("title");
        author = json.optString("author");
        date = new Date(json.optLong("date"));
        imageUrl = json.optString("image");
        article = json.optString("article");
    }

    public String getSectionUrl() {
        return sectionUrl;
    }

    public int getCampaignId() {
        return campaignId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getArticle() {
        return article;
    }
}
