/*
 * Holds a cluster's name, IP and subscriber list, built through the nested Builder from plain
 * strings. The constructor turns the subscriber string into a List with CommonUtil.getList.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

import com.adventnet.wms.common.CommonUtil;

import java.util.List;

public class RedisCluster {

    private String clusterName;
    private String clusterIP;
    private List<String> subscribersList;

    private RedisCluster(String clustername, String clusterip, String subscribers) {
        this.clusterName = clustername;
        this.clusterIP = clusterip;
        // When CommonUtil.isEmpty reports the subscriber string empty, subscribersList stays null,
        // so getSubscribersList returns null rather than an empty list.
        if (!CommonUtil.isEmpty(subscribers)) {
            subscribersList = CommonUtil.getList(subscribers);
        }
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterIP() {
        return clusterIP;
    }

    public List<String> getSubscribersList() {
        return subscribersList;
    }

    public static class Builder {

        private String clusterName;
        private String clusterip;
        private String subscribers;

        public Builder() {
        }

        public Builder setClusterName(String clustername) {
            this.clusterName = clustername;
            return this;
        }

        public Builder setClusterIP(String clusIP) {
            this.clusterip = clusIP;
            return this;
        }

        public Builder setSubscribers(String subscribers) {
            this.subscribers = subscribers;
            return this;
        }

        /**
         * Unset builder fields are passed on as null; the name and IP are stored as given.
         */
        public RedisCluster build() {
            return new RedisCluster(clusterName, clusterip, subscribers);
        }
    }

    public static Builder builder() {
        return new RedisCluster.Builder();
    }

}
