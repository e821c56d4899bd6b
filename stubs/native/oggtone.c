/*
 * Test-only tool beside the native stand-in: writes a sine tone as Ogg Vorbis, so that tests can
 * make their own sound input for the stand-in's decoder.
 * Usage: oggtone OUT.ogg RATE CHANNELS FRAMES FREQUENCY
 */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

static void writePages(ogg_stream_state *os, FILE *f, int flush)
{
	ogg_page og;
	while (flush ? ogg_stream_flush(os, &og) : ogg_stream_pageout(os, &og)) {
		fwrite(og.header, 1, og.header_len, f);
		fwrite(og.body, 1, og.body_len, f);
	}
}

int main(int argc, char **argv)
{
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
	ogg_stream_state os;
	ogg_packet p, pc, pcode;
	FILE *f;
	long rate, frames, done = 0;
	int channels;
	double freq;
	if (argc != 6 || !(f = fopen(argv[1], "wb"))) {
		fprintf(stderr, "usage: oggtone OUT.ogg RATE CHANNELS FRAMES FREQUENCY\n");
		return 2;
	}
	rate = atol(argv[2]);
	channels = atoi(argv[3]);
	frames = atol(argv[4]);
	freq = atof(argv[5]);
	vorbis_info_init(&vi);
	if (vorbis_encode_init_vbr(&vi, channels, rate, 0.4f))
		return 1;
	vorbis_comment_init(&vc);
	vorbis_analysis_init(&vd, &vi);
	vorbis_block_init(&vd, &vb);
	ogg_stream_init(&os, 1);
	vorbis_analysis_headerout(&vd, &vc, &p, &pc, &pcode);
	ogg_stream_packetin(&os, &p);
	ogg_stream_packetin(&os, &pc);
	ogg_stream_packetin(&os, &pcode);
	writePages(&os, f, 1);
	for (;;) {
		long n = frames - done < 1024 ? frames - done : 1024;
		if (n > 0) {
			float **buf = vorbis_analysis_buffer(&vd, (int)n);
			for (long i = 0; i < n; i++)
				for (int c = 0; c < channels; c++)
					buf[c][i] = 0.5f * (float)sin(2 * M_PI * freq * (double)(done + i) / rate);
			done += n;
		}
		vorbis_analysis_wrote(&vd, (int)n);
		while (vorbis_analysis_blockout(&vd, &vb) == 1) {
			vorbis_analysis(&vb, NULL);
			vorbis_bitrate_addblock(&vb);
			while (vorbis_bitrate_flushpacket(&vd, &p)) {
				ogg_stream_packetin(&os, &p);
				writePages(&os, f, 0);
			}
		}
		if (n == 0)
			break;
	}
	writePages(&os, f, 1);
	ogg_stream_clear(&os);
	vorbis_block_clear(&vb);
	vorbis_dsp_clear(&vd);
	vorbis_comment_clear(&vc);
	vorbis_info_clear(&vi);
	return fclose(f) != 0;
}
