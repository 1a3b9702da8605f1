package com.fenreria.sdk;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class OfflineConfig {
    @SerializedName("html_url")
    private String htmlUrl;

    @SerializedName("html")
    private AssetConfig html;

    @SerializedName("resources")
    private List<AssetConfig> resources;

    private transient long lastModified;

    public AssetConfig getHtml() {
        return html;
    }

    /**
     * The key the page is filed under: its URL without the query.
     */
    public String getName() {
        return DomainUtil.stripQuery(htmlUrl);
    }

    public AssetConfig findResource(String url) {
        if (resources == null) {
            return null;
        }

        for (AssetConfig resource : resources) {
            if (TextUtils.equals(resource.getUrl(), url)) {
                return resource;
            }
        }

        return null;
    }

    public OfflineConfig mergeWith(OfflineConfig config) {
        OfflineConfig newConfig = new OfflineConfig();
        newConfig.setHtmlUrl(htmlUrl);
        newConfig.setHtml(html.mergeWith(config.getHtml()));

        if (resources != null) {
            List<AssetConfig> list = new ArrayList<>();
            for (AssetConfig sourceItem : resources) {
                list.add(sourceItem.mergeWith(config.findResource(sourceItem.getUrl())));
            }
            newConfig.setResources(list);
        }

        return newConfig;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void addResource(AssetConfig asset) {
        if (resources == null) {
            resources = new ArrayList<>();
        }
        resources.add(asset);
    }

    public void putResource(String url, AssetConfig asset) {
        if (resources != null) {
            for (AssetConfig item : resources) {
                if (TextUtils.equals(item.getUrl(), url)) {
                    item.setPath(asset.getPath());
                    item.setResponseTime(asset.getResponseTime());
                    item.setUpdateTime(asset.getUpdateTime());
                    return;
                }
            }
        } else {
            resources = new ArrayList<>();
        }
        AssetConfig newItem = new AssetConfig();
        newItem.setUrl(url);
        newItem.setPath(asset.getPath());
        newItem.setResponseTime(asset.getResponseTime());
        newItem.setUpdateTime(asset.getUpdateTime());
        resources.add(newItem);
    }

    public void putResourceWithTime(String url, String path, long updateTime) {
        if (resources != null) {
            for (AssetConfig asset : resources) {
                if (TextUtils.equals(asset.getUrl(), url)) {
                    asset.setPath(path);
                    if (asset.getResponseTime() == 0L) {
                        asset.setResponseTime(updateTime);
                    }
                    asset.setUpdateTime(updateTime);
                    return;
                }
            }
        } else {
            resources = new ArrayList<>();
        }
        AssetConfig newItem = new AssetConfig();
        newItem.setUrl(url);
        newItem.setPath(path);
        newItem.setResponseTime(updateTime);
        newItem.setUpdateTime(updateTime);
        resources.add(newItem);
    }

    public boolean isValid() {
        if (html != null && TextUtils.isEmpty(html.getPath())) {
            return false;
        }

        if (resources != null) {
            for (AssetConfig asset : resources) {
                if (asset != null && TextUtils.isEmpty(asset.getPath())) {
                    return false;
                }
            }
        }

        return true;
    }

    @Data
    public static class AssetConfig {
        @SerializedName("url")
        private String url;

        @SerializedName("path")
        private String path;

        @SerializedName("response_time")
        private long responseTime;

        @SerializedName("update_time")
        private long updateTime;

        public String getName() {
            return DomainUtil.stripQuery(url);
        }

        public AssetConfig mergeWith(AssetConfig asset) {
            AssetConfig newAsset = new AssetConfig();
            newAsset.setUrl(url);
            newAsset.setPath(path);
            if (asset != null && asset.getResponseTime() > 0) {
                newAsset.setResponseTime(asset.getResponseTime());
            } else {
                newAsset.setResponseTime(responseTime);
            }
            if (updateTime > 0) {
                newAsset.setUpdateTime(updateTime);
            } else if (asset != null) {
                newAsset.setUpdateTime(asset.getUpdateTime());
            }
            return newAsset;
        }
    }
}
