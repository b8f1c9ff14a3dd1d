package com.adventnet.wms.servercommon.stats.influx;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File-backed FIFO of byte arrays, kept in &lt;dir&gt;/&lt;name&gt;/ as segment files "q&lt;seq&gt;.bbq", each a
 * run of [int length][bytes] records. Entries survive a restart: a new queue on the same folder
 * counts and serves what earlier ones left. A segment is deleted once its last entry has been
 * handed out by get().
 */
class BBQueue {

    private static final Logger LOGGER = Logger.getLogger(BBQueue.class.getName());
    private static final long MAX_SEGMENT_BYTES = 1024 * 1024;
    private static final String SUFFIX = ".bbq";

    private final File dir;
    private final String name;
    private final int maxSize;
    private final ArrayDeque<byte[]> head = new ArrayDeque<>();
    private File headFile;
    private DataOutputStream tail;
    private File tailFile;
    private long tailBytes;
    private long nextSeq;
    private int count;
    private long dropped;

    /**
     * @param maxSize most entries held; add() drops new entries beyond it (0 or less: no limit)
     */
    BBQueue(String dir, String name, int maxSize) {
        this.dir = new File(dir, name);
        this.name = name;
        this.maxSize = maxSize;
        if (!this.dir.isDirectory() && !this.dir.mkdirs()) {
            LOGGER.severe("PS --> BBQueue cannot create folder " + this.dir);
        }
        TreeMap<Long, File> segments = segments();
        nextSeq = segments.isEmpty() ? 0 : segments.lastKey() + 1;
        for (File f : segments.values()) {
            count += readSegment(f, null);
        }
        if (count > 0) {
            LOGGER.info("PS --> BBQueue " + name + " resumed with " + count + " entries");
        }
    }

    /**
     * Appends at the end. Returns false when the queue is full or the disk write fails.
     */
    synchronized boolean add(byte[] data) {
        if (maxSize > 0 && count >= maxSize) {
            dropped++;
            if (dropped == 1 || dropped % 1000 == 0) {
                LOGGER.warning("PS --> BBQueue " + name + " is full (" + maxSize + "), dropped " + dropped + " entries");
            }
            return false;
        }
        try {
            if (tail == null) {
                tailFile = segmentFile(nextSeq++);
                tail = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tailFile, true)));
                tailBytes = 0;
            }
            tail.writeInt(data.length);
            tail.write(data);
            tail.flush();
            tailBytes += 4 + data.length;
            count++;
            if (tailBytes >= MAX_SEGMENT_BYTES) {
                closeTail();
            }
            return true;
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "PS --> BBQueue " + name + " cannot write " + tailFile, e);
            closeTail();
            return false;
        }
    }

    /**
     * Puts the entry in a new segment, ahead of the entries still loaded from the current one, that
     * is served before every stored segment, so an
     * entry taken out and given back (a batch that could not be sent) comes out next. The size
     * limit does not apply.
     */
    synchronized boolean addToNewFile(byte[] data) {
        TreeMap<Long, File> segments = segments();
        long seq = segments.isEmpty() ? nextSeq++ : segments.firstKey() - 1;
        File f = segmentFile(seq);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
            out.writeInt(data.length);
            out.write(data);
            for (byte[] rest : head) {
                out.writeInt(rest.length);
                out.write(rest);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "PS --> BBQueue " + name + " cannot write " + f, e);
            f.delete();
            return false;
        }
        count++;
        if (headFile != null) {
            headFile.delete();
            headFile = null;
        }
        head.clear();
        return true;
    }

    /**
     * Takes the oldest entry (a byte[]), or null when the queue is empty.
     */
    synchronized Object get() {
        while (head.isEmpty()) {
            if (headFile != null) {
                headFile.delete();
                headFile = null;
            }
            TreeMap<Long, File> segments = segments();
            if (segments.isEmpty()) {
                count = 0;
                return null;
            }
            File f = segments.firstEntry().getValue();
            if (f.equals(tailFile)) {
                closeTail();
            }
            headFile = f;
            readSegment(f, head);
        }
        byte[] data = head.poll();
        count--;
        if (head.isEmpty()) {
            headFile.delete();
            headFile = null;
        }
        return data;
    }

    synchronized int size() {
        return count;
    }

    synchronized void close() {
        closeTail();
    }

    private void closeTail() {
        if (tail != null) {
            try {
                tail.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "PS --> BBQueue " + name + " cannot close " + tailFile, e);
            }
        }
        tail = null;
        tailFile = null;
        tailBytes = 0;
    }

    private File segmentFile(long seq) {
        return new File(dir, "q" + seq + SUFFIX);
    }

    private TreeMap<Long, File> segments() {
        TreeMap<Long, File> segments = new TreeMap<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith("q") && n.endsWith(SUFFIX)) {
                    try {
                        segments.put(Long.parseLong(n.substring(1, n.length() - SUFFIX.length())), f);
                    } catch (NumberFormatException e) {
                        LOGGER.warning("PS --> BBQueue " + name + " ignores " + f);
                    }
                }
            }
        }
        return segments;
    }

    /**
     * Counts the whole records of a segment, adding them to into when given. A record cut short
     * (a crash during a write) ends the segment.
     */
    private int readSegment(File f, ArrayDeque<byte[]> into) {
        int records = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                if (length < 0) {
                    break;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                if (into != null) {
                    into.add(data);
                }
                records++;
            }
        } catch (EOFException e) {
            LOGGER.warning("PS --> BBQueue " + name + " found a cut record in " + f);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "PS --> BBQueue " + name + " cannot read " + f, e);
        }
        return records;
    }
}
