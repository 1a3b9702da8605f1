/*
 * Checks that ssp ads parse into the ad object type of their style, and that each object's
 * validity depends on its assets.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdResponseParseTest {
    private final GsonResponseParser<AdvertData> parser = new GsonResponseParser<>(AdvertData.class);

    /**
     * Every ad built here has title asset id 1 with text T ahead of the given assets, and it must
     * parse as an SspAdvertData.
     */
    private AdObject parse(String style, String assets) {
        AdvertData ad = parser.parse(JsonParser.parseString("{\"type\":\"ssp\",\"styleid\":\"" + style
                + "\",\"admnative\":{\"assets\":[{\"id\":1,\"data\":{\"text\":\"T\"}}," + assets + "]}}"));
        assertTrue(ad instanceof SspAdvertData);
        return ad.getAdObject();
    }

    private static String images(String... urls) {
        // For example, images("a","b") gives {"id":4,"data":{"images":[{"url":"a"},{"url":"b"}]}}.
        return "{\"id\":4,\"data\":{\"images\":[{\"url\":\"" + String.join("\"},{\"url\":\"", urls) + "\"}]}}";
    }

    @Test
    public void stylesGetTypedObjectsWithAssets() {
        FlowImgSThreeAdObject img = (FlowImgSThreeAdObject) parse("1", images("a", "b", "c"));
        assertEquals("T", img.getTitle().getText());
        assertEquals("c", img.getImages().getImages()[2].getUrl());
        assertTrue(img.isValid());
        // Style 1 needs three images, each with a non-empty url.
        assertFalse(parse("1", images("a", "b")).isValid());
        assertFalse(parse("1", images("a", "", "c")).isValid());

        String video = "{\"id\":6,\"data\":{\"url\":\"v.mp4\"}}";
        FlowVideoAdObject flow = (FlowVideoAdObject) parse("2", video);
        assertEquals("v.mp4", flow.getVideo().getUrl());
        assertTrue(flow.isValid());
        // Style 2 is valid only with a video url; styles 3 to 5 map to the three rewarded video
        // types.
        assertFalse(parse("2", "{\"id\":6,\"data\":{}}").isValid());
        assertTrue(parse("3", video) instanceof RewardedVideoAdObject);
        assertTrue(parse("4", video) instanceof RewardedVideo2AdObject);
        assertTrue(parse("5", video) instanceof RewardedVideo3AdObject);
    }
}
