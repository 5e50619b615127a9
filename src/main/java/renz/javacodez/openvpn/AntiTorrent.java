package renz.javacodez.openvpn;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public class AntiTorrent {

    private Main main;

    public AntiTorrent(Main main) {
        this.main = main;
    }

    /**
     * Each PirateApp takes a display name and a package name, and init registers them all with
     * PiracyChecker for the Main activity. start() runs the check with the builder's settings as
     * shown.
     */
    public void init() {
        PirateApp torrent15 = new PirateApp("TorrentApp", "com.xunlei.downloadprovider");
        PirateApp torrent14 = new PirateApp("TorrentApp", "com.epic.app.iTorrent");
        PirateApp torrent13 = new PirateApp("TorrentApp", "hu.bute.daai.amorg.drtorrent");
        PirateApp torrent12 = new PirateApp("TorrentApp", "com.mobilityflow.torrent.prof");
        PirateApp torrent11 = new PirateApp("TorrentApp", "com.brute.torrentolite");
        PirateApp torrent10 = new PirateApp("TorrentApp", "com.nebula.swift");
        PirateApp torrent9 = new PirateApp("TorrentApp", "tv.bitx.media");
        PirateApp torrent8 = new PirateApp("TorrentApp", "com.DroiDownloader");
        PirateApp torrent7 = new PirateApp("TorrentApp", "bitking.torrent.downloader");
        PirateApp torrent6 = new PirateApp("TorrentApp", "org.transdroid.lite");
        PirateApp torrent5 = new PirateApp("TorrentApp", "com.mobilityflow.tvp");
        PirateApp torrent4 = new PirateApp("TorrentApp", "com.gabordemko.torrnado");
        PirateApp torrent3 = new PirateApp("TorrentApp", "com.frostwire.android");
        PirateApp torrent2 = new PirateApp("TorrentApp", "com.vuze.android.remote");
        PirateApp torrent1 = new PirateApp("TorrentApp", "com.akingi.torrent");
        PirateApp utorrent3 = new PirateApp("TorrentApp", "com.utorrent.web");
        PirateApp torrent129 = new PirateApp("TorrentApp", "com.paolod.torrentsearch2");
        PirateApp torrent128 = new PirateApp("TorrentApp", "com.delphicoder.flud.paid");
        PirateApp torrent127 = new PirateApp("TorrentApp", "com.teeonsoft.ztorrent");
        PirateApp torrent126 = new PirateApp("TorrentApp", "megabyte.tdm");
        // Package "com.bittorrent.client" is registered twice, here as torrent122 and below as
        // bittorrent, under different display names.
        PirateApp torrent125 = new PirateApp("TorrentApp", "com.bittorrent.client.pro");
        PirateApp torrent124 = new PirateApp("TorrentApp", "com.mobilityflow.torrent");
        PirateApp torrent123 = new PirateApp("TorrentApp", "com.utorrent.client.pro");
        PirateApp torrent122 = new PirateApp("TorrentApp", "com.bittorrent.client");
        PirateApp torrent121 = new PirateApp("TorrentApp", "torrent");
        PirateApp torrent120 = new PirateApp("TorrentApp", "com.AndroidA.DroiDownloader");
        PirateApp torrent119 = new PirateApp("TorrentApp", "com.indris.yifytorrents");
        PirateApp torrent118 = new PirateApp("TorrentApp", "com.delphicoder.flud");
        PirateApp torrent117 = new PirateApp("TorrentApp", "com.oidapps.bittorrent");
        PirateApp torrent116 = new PirateApp("TorrentApp", "dwleee.torrentsearch");
        PirateApp torrent115 = new PirateApp("TorrentApp", "com.vuze.torrent.downloader");
        PirateApp torrent114 = new PirateApp("TorrentApp", "megabyte.dm");
        PirateApp torrent113 = new PirateApp("TorrentApp", "com.fgrouptech.kickasstorrents");
        PirateApp utorrent2 = new PirateApp("uTorrent", "com.utorrent.client");
        // This entry is named "Root Browser" rather than a torrent app, yet it is checked the same
        // way.
        PirateApp rootbrowser = new PirateApp("Root Browser", "com.jrummyapps.rootbrowser.classic");
        PirateApp bittorrent = new PirateApp("BitTorrent", "com.bittorrent.client");
        PirateApp ttorrent = new PirateApp("Ttorrent", "hu.tagsoft.ttorrent.lite");
        PirateApp wetorrent = new PirateApp("WeTorrent", "co.we.torrent");


        // Every PirateApp declared above is added exactly once. torrent113 comes first, then the
        // numbered and named entries follow.
        new PiracyChecker(main)
                .addAppToCheck(torrent113)
                .addAppToCheck(torrent15)
                .addAppToCheck(torrent14)
                .addAppToCheck(torrent13)
                .addAppToCheck(torrent12)
                .addAppToCheck(torrent11)
                .addAppToCheck(torrent10)
                .addAppToCheck(torrent9)
                .addAppToCheck(torrent8)
                .addAppToCheck(torrent7)
                .addAppToCheck(torrent6)
                .addAppToCheck(torrent5)
                .addAppToCheck(torrent4)
                .addAppToCheck(torrent3)
                .addAppToCheck(torrent2)
                .addAppToCheck(torrent1)
                .addAppToCheck(utorrent3)
                .addAppToCheck(torrent129)
                .addAppToCheck(torrent128)
                .addAppToCheck(torrent127)
                .addAppToCheck(torrent126)
                .addAppToCheck(torrent125)
                .addAppToCheck(torrent124)
                .addAppToCheck(torrent123)
                .addAppToCheck(torrent122)
                .addAppToCheck(torrent121)
                .addAppToCheck(torrent120)
                .addAppToCheck(torrent119)
                .addAppToCheck(torrent118)
                .addAppToCheck(torrent117)
                .addAppToCheck(torrent116)
                .addAppToCheck(torrent115)
                .addAppToCheck(torrent114)
                .addAppToCheck(utorrent2)
                .addAppToCheck(rootbrowser)
                .addAppToCheck(bittorrent)
                .addAppToCheck(ttorrent)
                .addAppToCheck(wetorrent)
                .start();
    }
}
