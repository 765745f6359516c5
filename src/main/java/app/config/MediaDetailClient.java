/*
 * Fetches one media item's details from the video API and turns the JSON reply into a MediaInfo.
 * The blocking and the queued call build the same GET address from ApiHost's base URL, the media
 * id and the access token. The token is held in a static field shared by every instance, so
 * setAccessToken must be called first or the literal text null is sent. Each request is registered
 * through addRequest. The nested parser maps the reply's data object, with its videoGroup and
 * imageGroup arrays, into the model objects.
 */
package app.config;

import com.zenrira.warrior.core.http.Callback;
import com.zenrira.warrior.core.http.HttpExecutor;
import com.zenrira.warrior.core.http.JsonParser;
import com.zenrira.warrior.core.http.Request;

import media.model.MediaInfo;
import media.model.MetaInfo;
import media.model.TimeFrameImage;
import media.model.VideoInfo;

import api.BaseApi;
import exception.ServerException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaDetailClient extends BaseApi {

    /**
     * Shared by all instances and appended to each request URL as is.
     */
    private static String accessToken;

    public static void setAccessToken(String accessToken) {
        MediaDetailClient.accessToken = accessToken;
    }

    public MediaInfo getMediaDetail(String mediaId) throws ServerException, IOException, JSONException {
        Request.RequestBuilder builder = new Request.RequestBuilder(this);
        // String.format fills %s with mediaId, and a null id becomes the text null. The token is
        // concatenated after formatting, so a % sign in it is never read as a format sign.
        builder.setUrl(String.format(ApiHost.getBaseUrl().concat("/vod/v1/platform/media/detail?mediaId=%s"), mediaId) + "&accessToken=" + accessToken);
        builder.get();
        Request request = builder.build();
        addRequest(request);
        // Blocks until the reply arrives and MediaDetailParser has built the result.
        MediaInfo detail = HttpExecutor.execute(request, new MediaDetailParser());
        request.dispose();
        return detail;
    }

    public void getMediaDetailAsync(String mediaId, final Callback<MediaInfo> callback) {
        Request.RequestBuilder builder = new Request.RequestBuilder(this);
        builder.setUrl(String.format(ApiHost.getBaseUrl().concat("/vod/v1/platform/media/detail?mediaId=%s"), mediaId) + "&accessToken=" + accessToken);
        builder.get();
        Request request = builder.build();
        // The request is handed to the executor here, and the parsed result or failure reaches the
        // callback later. Unlike the blocking path, it is registered after it has been passed on.
        HttpExecutor.enqueueWithParser(request, callback, new MediaDetailParser());
        addRequest(request);
    }

    public class MediaDetailParser implements JsonParser<MediaInfo> {
        @Override
        public MediaInfo parse(JSONObject json) throws JSONException {
            JSONObject data = json.optJSONObject("data");
            // videoInfos always exists, possibly empty, while imageInfos stays null unless the
            // reply has an imageGroup array. MetaInfo receives both in that state.
            ArrayList<VideoInfo> videoInfos = new ArrayList<>();
            ArrayList<TimeFrameImage> imageInfos = null;
            JSONObject mediaMetaInfo = data.optJSONObject("mediaMetaInfo");
            if (mediaMetaInfo != null) {
                JSONArray videoGroup = mediaMetaInfo.optJSONArray("videoGroup");
                if (videoGroup != null) {
                    for (int i = 0; i < videoGroup.length(); i++) {
                        // Missing keys fall back to the org.json defaults: an empty string for
                        // text and 0 for size.
                        videoInfos.add(new VideoInfo(
                                videoGroup.getJSONObject(i).optString("videoId"),
                                videoGroup.getJSONObject(i).optString("presetName"),
                                videoGroup.getJSONObject(i).optLong("size"),
                                videoGroup.getJSONObject(i).optString("playURL")
                        ));
                    }
                }
                JSONArray imageGroup = mediaMetaInfo.optJSONArray("imageGroup");
                if (imageGroup != null) {
                    imageInfos = new ArrayList<>();
                    for (int i = 0; i < imageGroup.length(); i++) {
                        // optBoolean gives false when coverImage is absent.
                        imageInfos.add(new TimeFrameImage(
                                imageGroup.getJSONObject(i).optString("imageId"),
                                imageGroup.getJSONObject(i).optString("type"),
                                imageGroup.getJSONObject(i).optString("extension"),
                                imageGroup.getJSONObject(i).optBoolean("coverImage"),
                                imageGroup.getJSONObject(i).optString("showURL")
                        ));
                    }
                }
            }
            MetaInfo metaInfo = new MetaInfo(videoInfos, imageInfos);
            // status defaults to 0 and the text fields to empty strings when they are absent.
            // createTime is passed on as a string, unparsed.
            return new MediaInfo(
                    data.optString("mediaId"),
                    data.optString("title"),
                    data.optString("description"),
                    data.optInt("status"),
                    data.optString("coverImage"),
                    metaInfo,
                    data.optString("createTime")
            );
        }
    }
}
