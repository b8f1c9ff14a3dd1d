/*
 * Holds four strings fixed at construction. The only way to make one is a Builder, whose setters
 * store a value and return the same builder so calls chain, and whose build() copies the values
 * set so far.
 */
package com.adventnet.wms.servercommon.grid.tpinventory;

/**
 * InfluxDB cluster of the grid's third party inventory: its name (the stat type it serves), its
 * address ("ip[:port]") and the optional credentials, built only through Builder.
 */
public class InfluxCluster {

    /**
     * These are final and have no setters, so an instance never changes after build(); any field
     * never set on the builder stays null.
     */
    private final String clusterName;
    private final String clusterIP;
    private final String username;
    private final String password;

    private InfluxCluster(String clustername, String clusterip, String username, String password) {
        this.clusterName = clustername;
        this.clusterIP = clusterip;
        this.username = username;
        this.password = password;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterIP() {
        return clusterIP;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The builder is mutable and not synchronized. build() can be called again, and later setter
     * calls do not affect instances already built.
     */
    public static class Builder {

        private String clusterName;
        private String clusterIP;
        private String username;
        private String password;

        public Builder() {
        }

        public Builder setClusterName(String clustername) {
            this.clusterName = clustername;
            return this;
        }

        public Builder setClusterIP(String clusterip) {
            this.clusterIP = clusterip;
            return this;
        }

        public Builder setUserName(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Nothing is validated here. The address string is stored as given, with no parsing of its
         * port part.
         */
        public InfluxCluster build() {
            return new InfluxCluster(clusterName, clusterIP, username, password);
        }
    }

    public static Builder builder() {
        return new InfluxCluster.Builder();
    }
}
