/*
 * Fills {name} placeholders in a RestURI path from URLPart pairs. Parts are applied in the order
 * given, and each one replaces every occurrence of its token. A null value becomes an empty
 * string, and tokens with no matching part stay in the result.
 */
package com.ixlalor.mobile.android.sharebox.http;

public class RestURLResolver {
    private final static String PARAM_PREFIX = "{";
    private final static String PARAM_SUFFIX = "}";

    public static String resolve(String requestUrl, URLPart... urlParts) {
        for (URLPart urlPart : urlParts) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(PARAM_PREFIX);
            buffer.append(urlPart.partName);
            buffer.append(PARAM_SUFFIX);

            // resolve("item/{itemId}", new URLPart("itemId", "42")) gives "item/42"; the value is
            // inserted as is, without any encoding.
            requestUrl = requestUrl.replace(buffer.toString(), urlPart.partValue != null ? urlPart.partValue : "");
        }

        return requestUrl;
    }

    public static final class URLPart {
        public String partName;
        public String partValue;

        public URLPart(String partName, String partValue) {
            this.partName = partName;
            this.partValue = partValue;
        }
    }
}
