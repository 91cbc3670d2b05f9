/*
 * Uploads a multipart file by PUTting its bytes to a URL built from the configured endpoint, an
 * optional directory and a random hex name that keeps the original extension, then returns that
 * URL in a map. Spring writes the static endpoint through the instance setter, so uploadFile needs
 * the component to have been created first. Until then, or with a blank endpoint, it throws
 * IOException. One static RestTemplate with fixed timeouts serves every upload. The content type
 * comes from the upload, else from the generated name, else application/octet-stream.
 */
package com.lordeza.im.util.oss;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Uploads files to the object store: the bytes are sent with an HTTP PUT to
 * {@code <oss.endpoint>/<rootDir>/<unique file name>}, and that URL is where the file is read from.
 */
@Component
public class OssManageUtil {

    private static final Logger log = LoggerFactory.getLogger(OssManageUtil.class);

    /**
     * Key under which uploadFile returns the stored file's URL; callers read the result map by it.
     */
    public static final String URL_PATH = "urlpath";

    /**
     * Ten seconds to connect and sixty to read the reply of one upload; a timeout surfaces from
     * exchange as a RestTemplate exception.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    private static String endpoint;

    /**
     * Built once at class load and shared by every call; RestTemplate can be used from many
     * threads once constructed.
     */
    private static final RestTemplate REST_TEMPLATE = createRestTemplate();

    /**
     * Instance setter that writes a static field: Spring injects the property into the bean, and
     * static callers then see it.
     */
    @Value("${oss.endpoint:}")
    public void setEndpoint(String endpoint) {
        OssManageUtil.endpoint = endpoint;
    }

    private static RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);
        return new RestTemplate(factory);
    }

    /**
     * 上传文件到 rootDir 目录，文件名唯一；返回的 map 中 "urlpath" 为文件地址
     */
    public static Map<String, Object> uploadFile(String rootDir, MultipartFile file) throws IOException {
        if (StringUtils.isBlank(endpoint)) {
            throw new IOException("oss.endpoint is not configured");
        }
        // 32 hex characters plus the lowercased extension, e.g. "Photo.JPG" gives "<32 hex>.jpg";
        // a name with no usable extension gets none.
        String fileName = UUID.randomUUID().toString().replace("-", "") + extensionOf(file.getOriginalFilename());
        // Trailing slash dropped here and rootDir stripped of slashes at both ends, so exactly one
        // slash joins the parts: endpoint "E/" and rootDir "/a/b/" give "E/a/b/<name>".
        StringBuilder url = new StringBuilder(StringUtils.removeEnd(endpoint.trim(), "/"));
        // A null or all-slash rootDir strips to null or empty, and the file goes straight under
        // the endpoint.
        String dir = StringUtils.strip(rootDir, "/");
        if (StringUtils.isNotEmpty(dir)) {
            url.append('/').append(dir);
        }
        url.append('/').append(fileName);
        String urlPath = url.toString();

        HttpHeaders headers = new HttpHeaders();
        // Without a content type the PUT would carry no reliable type, so one is always set.
        headers.setContentType(contentTypeOf(file, fileName));
        // a reply other than 2xx throws (RestTemplate's default error handler)
        REST_TEMPLATE.exchange(URI.create(urlPath), HttpMethod.PUT, new HttpEntity<>(file.getBytes(), headers), String.class);
        log.info("文件上传完成:{}", urlPath);
        // The map holds only the URL entry.
        Map<String, Object> result = new HashMap<>(4);
        result.put(URL_PATH, urlPath);
        return result;
    }

    /**
     * Returns the last dot-suffix of the final path segment, lowercased, dot included: "a.tar.GZ"
     * gives ".gz", while "dir.v2/readme", "name." and "name" give "".
     */
    private static String extensionOf(String originalFilename) {
        if (originalFilename == null) {
            return "";
        }
        int dot = originalFilename.lastIndexOf('.');
        int slash = Math.max(originalFilename.lastIndexOf('/'), originalFilename.lastIndexOf('\\'));
        return dot > slash && dot < originalFilename.length() - 1 ? originalFilename.substring(dot).toLowerCase() : "";
    }

    /**
     * Prefers the type the client sent; if blank, guesses from the generated name's extension via
     * the JDK file-name map.
     */
    private static MediaType contentTypeOf(MultipartFile file, String fileName) {
        String type = file.getContentType();
        if (StringUtils.isBlank(type)) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        try {
            return StringUtils.isBlank(type) ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(type);
        } catch (Exception e) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
