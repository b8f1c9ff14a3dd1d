/*
 * Holds a cluster's primary and secondary DC names, their seed lists and a username and password,
 * set once through the nested Builder and then only read. Builder collects raw strings; build
 * passes them to the private constructor, which turns each seed string into a List via
 * CommonUtil.getList, so callers get lists while configuration supplies single strings.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

import com.adventnet.wms.common.CommonUtil;

import java.util.List;

public class CassCluster {

    private String primaryDCName;
    private String secondaryDCName;
    private String username;
    private String password;
    private List<String> primarySeeds;
    private List<String> secondarySeeds;

    /**
     * Private so instances come only from Builder.build; the argument order differs from the field
     * order, with each DC name followed by its seeds.
     */
    private CassCluster(String primarydc, String primarySeeds, String secondarydc, String secondarySeeds,String username,String password) {
        this.primaryDCName = primarydc;
        this.username=username;
        this.password=password;
        this.secondaryDCName = secondarydc;
        this.primarySeeds = CommonUtil.getList(primarySeeds);
        this.secondarySeeds = CommonUtil.getList(secondarySeeds);
    }

    public String getPrimaryDCName() {
        return primaryDCName;
    }

    public List<String> getPrimarySeeds() {
        return primarySeeds;
    }

    public String getSecondaryDCName() {
        return secondaryDCName;
    }

    public List<String> getSecondarySeeds() {
        return secondarySeeds;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Setters return the builder for chaining; any field left unset reaches the constructor as
     * null.
     */
    public static class Builder {

        private String primaryDC;
        private String primarySeeds;
        private String secondaryDC;
        private String secondarySeeds;
        private String username;
        private String password;

        public Builder() {
        }

        public Builder setPrimaryDC(String dcName) {
            this.primaryDC = dcName;
            return this;
        }

        public Builder setPrimarySeeds(String seeds) {
            this.primarySeeds = seeds;
            return this;
        }

        public Builder setSecondaryDC(String dcName) {
            this.secondaryDC = dcName;
            return this;
        }

        public Builder setSecondarySeeds(String seeds) {
            this.secondarySeeds = seeds;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Each call creates a new CassCluster from the current builder values, so one builder can
         * produce several clusters.
         */
        public CassCluster build() {
            return new CassCluster(primaryDC, primarySeeds, secondaryDC, secondarySeeds,username,password);
        }
    }

    public static Builder builder() {
        return new CassCluster.Builder();
    }
}
