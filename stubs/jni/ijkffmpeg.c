/*
 * Stand-in for libijkffmpeg.so, the FFmpeg build that libtrimvideo.so links against on a device.
 * TrimVideo only loads it before libtrimvideo.so; the replacement in trimvideo.c hands its work to
 * the ffmpeg program instead, so this library is empty.
 */
