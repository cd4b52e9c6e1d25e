package tv.own.owntv.player

// Audio codecs considered safe for ExoPlayer.
internal val EXO_SAFE_AUDIO_CODECS = setOf(
    "aac", "ac3", "eac3", "mp3", "mp2", "opus", "vorbis", "flac", "pcm", "alac",
)

// Subtitle codecs that only exist as bitmaps (PGS / DVD / VobSub / DVB / XSUB).
internal val BITMAP_SUB_CODECS = setOf(
    "hdmv_pgs_subtitle", "pgssub",
    "dvd_subtitle", "dvdsub",
    "vobsub",
    "dvb_subtitle", "dvbsub",
    "xsub",
)
