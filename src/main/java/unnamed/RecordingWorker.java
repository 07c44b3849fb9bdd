/*
 * Runs as a worker thread that takes TrackRequests from the session's queue one at a time and
 * records each one to an .m4a file under Music/Recorder in the user's home directory. For each
 * request it finds the slot holding the start packet in the session's 65536-slot packet array. It
 * then consumes packets in sequence order, either muxing the ALAC payloads directly or decoding
 * them to PCM and re-encoding AAC through a ring buffer. Packet slots and the session's RTP
 * counters are read under server.lock, and the worker waits on that lock until notified. Audio
 * goes to a hidden temp file that is renamed on success and deleted on failure.
 */
package unnamed;

import com.valreVel.media.M4AMuxer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static unnamed.AudioPacketHandler.debug;
import static unnamed.AudioPacketHandler.error;
import static unnamed.AudioPacketHandler.errorWithCause;
import static unnamed.AudioPacketHandler.isEmpty;

final class RecordingWorker implements Runnable {
    private RaopSession server;

    RecordingWorker(RaopSession server) {
        this.server = server;
    }

    @Override
    public final void run() {
        // These buffers and the PCM ring are kept across requests and reallocated only when a
        // required size changes; they stay null while the ALAC path is used.
        RingBuffer circularPcmBuffer = null;
        byte[] aacOutBuf = null;
        byte[] pcmInBuf = null;
        byte[] aacInBuf = null;
        Thread workerThread = Thread.currentThread();
        // Selects the pipeline for each request: FOURCC_ALAC muxes the received ALAC payloads
        // unchanged, while FOURCC_MP4A decodes them to PCM and re-encodes the audio as AAC.
        int outputCodec = M4AMuxer.FOURCC_ALAC;
        while (workerThread.isInterrupted() == false) {
            // PCM left over from a failed or interrupted previous request must not leak into the
            // next recording, so leftover bytes are logged and dropped.
            if (circularPcmBuffer != null && circularPcmBuffer.getCount() > 0) {
                error("RAOPServer", "ERROR circularPcmBuffer not empty");
                circularPcmBuffer.clear();
            }
            File tmpFile = null;
            File m4aFile = null;
            M4AMuxer muxer = null;
            TrackRequest req = null;
            try {
                // Blocks until a request is queued; an interrupt here reaches the catch below with
                // req still null, so no file cleanup is attempted.
                req = server.requests.take();
                String title = req.metadata.get("minm"); // nullable
                String artist = req.metadata.get("asar"); // nullable
                String album = req.metadata.get("asal"); // nullable
                String genre = req.metadata.get("asgn"); // nullable
                // An empty or missing title gets a timestamped fallback, so neither the file name
                // nor the title tag is ever blank.
                if (isEmpty(title) == true) {
                    title = "Recording " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                }
                // Builds the name as artist, separator, title; for example artist X and title Y
                // give X - Y.m4a if sanitizeName leaves both unchanged. The separator is skipped
                // when the sanitized artist comes out empty.
                String artistTitle = "";
                if (isEmpty(artist) == false) {
                    artistTitle = RaopSession.sanitizeName(artist);
                    if (isEmpty(artistTitle) == false) {
                        artistTitle += " - ";
                    }
                }
                artistTitle += RaopSession.sanitizeName(title);
                String m4aName = artistTitle + ".m4a";
                // The "10s demo - " prefix marks recordings made without a valid licence.
                if (server.licensed == false) {
                    m4aName = "10s demo - " + m4aName;
                }
                // Recordings are kept in Music/Recorder under the user's home directory, which is
                // created on first use.
                File musicDir = new File(System.getProperty("user.home") + File.separator + "Music");
                File recorderDir = new File(musicDir, "Recorder");
                if (recorderDir.exists() == false) {
                    recorderDir.mkdirs();
                }
                m4aFile = new File(recorderDir, m4aName);
                // Audio is written to a hidden temp file and renamed to m4aFile only after a
                // complete recording, so a partial file never appears under the final name; any
                // stale temp file is removed first.
                tmpFile = new File(recorderDir, "." + m4aName + ".tmp");
                if (tmpFile.exists() == true) {
                    tmpFile.delete();
                }
                // An existing recording is never overwritten: state 3 is reported and the request
                // is skipped before any waiting or muxing.
                if (m4aFile.exists()) {
                    server.setState(3); // file already exists
                    continue;
                }
                // Waits until a packet later than the requested start has arrived, so that the
                // backward search below can reach the start packet; the condition is rechecked
                // after each wakeup.
                while (server.lastRtpTime <= req.startRtpTime) { // wait for the packet
                    synchronized (server.lock) { // lock the shared state
                        server.lock.wait();
                    }
                }

                // figure out the actual start seqNo
                int seqNo = -1;
                // Walks the packet array backwards from the newest sequence number and wraps below
                // zero; for example, lastSeqNo 2 gives the order 2, 1, 0, 65535, 65534.
                // lastRtpDelta and lastNextSeqNo remember the most recently visited packet that is
                // still later than the start.
                synchronized (server.lock) { // lock the shared state
                    long lastRtpDelta = -1;
                    int lastNextSeqNo = -1;
                    int startSeqNo = (server.lastSeqNo != -1 ? server.lastSeqNo : 0);
                    for (int x = 0; x <= 65535; x++) {
                        int currentSeqNo = startSeqNo - x;
                        if (currentSeqNo < 0) currentSeqNo += 65536;
                        AudioPacket packet = server.packets[currentSeqNo];
                        // Empty slots are skipped. Once a later packet has been seen whose getDiff
                        // to the start is below 110250, a gap ends the search and that packet's
                        // nextSeqNo is used as an approximate start.
                        if (packet == null) {
                            if (lastRtpDelta != -1 && lastRtpDelta < 110250L) {
                                seqNo = lastNextSeqNo; // best we can do
                                break;
                            }
                            continue; // keep searching past the gap
                        }
                        synchronized (packet) {
                            // Exact match on the start time. If the following packet carries the
                            // same RTP time, recording starts from that following packet instead.
                            if (packet.rtpTime == req.startRtpTime) {
                                if (server.packets[packet.nextSeqNo] != null && server.packets[packet.nextSeqNo].rtpTime == req.startRtpTime) {
                                    // duplicate start time, use the following packet
                                    seqNo = packet.nextSeqNo;
                                    break;
                                }
                                seqNo = currentSeqNo;
                                break;
                            } else if (packet.rtpTime < req.startRtpTime) {
                                if (lastRtpDelta != -1 && lastRtpDelta < server.framesPerPacket) {
                                    seqNo = lastNextSeqNo; // best we can do
                                }
                                break;
                            }
                            lastRtpDelta = server.getDiff(packet.rtpTime, req.startRtpTime);
                            lastNextSeqNo = packet.nextSeqNo;
                        }
                    }
                }

                // No usable start packet was found: state 4 is reported and the worker moves on to
                // the next request.
                if (seqNo == -1) {
                    debug("RAOPServer", "Could not find seqNo for startRtpTime=" + req.startRtpTime + " mLastRtpTime=" + server.lastRtpTime);
                    server.setState(4);
                    continue;
                }

                // State 2 marks the start of writing. bytesWrittenIn counts PCM bytes fed to the
                // AAC encoder and bytesWrittenOut counts muxed AAC frames; both feed the padding
                // calculation at the end.
                server.setState(2);
                int bytesWrittenIn = 0;
                int bytesWrittenOut = 0;
                int sbrActive = 0;
                byte[] decoderSpecificInfo = null;
                int frameLength = 0;
                if (outputCodec == M4AMuxer.FOURCC_ALAC) {
                    decoderSpecificInfo = server.alacConfig;
                    frameLength = server.framesPerPacket;
                } else if (outputCodec == M4AMuxer.FOURCC_MP4A) {
                    decoderSpecificInfo = server.aacEncoderInfo.getConf();
                    frameLength = server.aacEncoderInfo.getFrameLength();
                    // With SBR active and signaling mode 0, sbrActive becomes 1, which halves the
                    // sample rate and frame duration given to the muxer, so 44100 becomes 22050.
                    if (server.aacEncoderParams.isSbrActive() && server.aacEncoderParams.getSbrSignaling() == 0) {
                        sbrActive = 1;
                    }
                    // allocate buffers for ALAC -> AAC -> mux pipeline
                    int size = server.aacEncoder.nativeGetOutputBufferSize();
                    if (aacOutBuf == null || aacOutBuf.length != size) {
                        aacOutBuf = new byte[size];
                    }
                    size = server.framesPerPacket * server.audioFormat.getBytesPerFrame();
                    if (pcmInBuf == null || pcmInBuf.length != size) {
                        pcmInBuf = new byte[size];
                    }
                    size = frameLength * server.audioFormat.getBytesPerFrame();
                    if (aacInBuf == null || aacInBuf.length != size) {
                        aacInBuf = new byte[size];
                    }
                    // The ring's capacity is one AAC input frame plus one decoded packet. For
                    // example, 352 frames per packet at 4 bytes per frame give 1408, a 1024-frame
                    // AAC frame gives 4096, and the ring holds 5504 bytes.
                    size = aacInBuf.length + pcmInBuf.length;
                    if (circularPcmBuffer == null || circularPcmBuffer.getCapacity() != size) {
                        circularPcmBuffer = new RingBuffer(size);
                    }
                } else {
                    throw new IllegalStateException("unknown codec: " + Integer.toHexString(outputCodec));
                }

                int sampleRate = server.audioFormat.getSampleRate() >> sbrActive;
                muxer = new M4AMuxer();
                if (muxer.nativeOpen(tmpFile.getPath(), outputCodec, sampleRate) == false) {
                    error("RAOPServer", "muxer open failed: " + tmpFile.getPath());
                    continue;
                }
                muxer.nativeSetDecoderSpecificInfo(decoderSpecificInfo);
                // Every written block is given the same duration, frameLength, halved under SBR.
                // Priming mode is set only for AAC, whose encoder delay is later passed through
                // nativeSetPriming.
                muxer.nativeSetFixedFrameDuration(frameLength >> sbrActive);
                if (outputCodec == M4AMuxer.FOURCC_MP4A) {
                    muxer.nativeSetPrimingMode(1);
                }
                // On a failed header write the muxer is closed and the temp file removed right
                // here, because continue skips the cleanup that follows the try block.
                if (muxer.nativeBeginWrite() == false) {
                    error("RAOPServer", "beginWrite error");
                    muxer.nativeClose(true);
                    tmpFile.delete();
                    continue;
                }
                // timeout works as a flag: any positive value makes the next pass wait on
                // server.lock before looking at the slot again, so the worker sleeps until
                // notified instead of spinning.
                int timeout = 0;
                // Runs until the end packet is reached (break), the request is marked finished, or
                // the thread is interrupted. The continue statements inside the synchronized
                // blocks restart this loop.
                while (workerThread.isInterrupted() == false && req.finished == false) {
                    long consumedRtpTime;
                    synchronized (server.lock) { // lock the shared state
                        if (timeout > 0) {
                            timeout = 0;
                            try {
                                server.lock.wait();
                            } catch (InterruptedException e) {
                                workerThread.interrupt();
                                long diff = req.endRtpTime - server.lastRtpTime;
                                if (diff < 0) diff = -diff;
                                if (diff >= server.framesPerPacket * 60) {
                                    // if we still need a lot of packets just finish with an error immediately
                                    throw e;
                                }

                                // otherwise just pretend that the last packet just came in
                                req.actualEndRtpTime = server.lastRtpTime;
                            }
                        }

                        AudioPacket packet = server.packets[seqNo];
                        // An empty slot listed in server.missing removes that entry and ends the
                        // request as finished with status 5. Any other empty slot means the packet
                        // has not arrived yet, so the worker waits.
                        if (packet == null) {
                            synchronized (server.missing) { // lock the shared state
                                if (server.missing.contains(seqNo)) {
                                    server.missing.remove(seqNo);
                                    seqNo = ((seqNo == 65535) ? 0 : seqNo + 1);
                                    req.status = 5;
                                    req.finished = true;
                                    continue;
                                }
                            }
                            synchronized (server.syncStates) { // lock the shared state
                                server.syncStates.containsKey(seqNo);
                            }
                            timeout++;
                            continue;
                        }

                        synchronized (packet) {
                            // A packet older than the start is discarded and its slot cleared.
                            // seqNo is not advanced, so the worker waits for that slot to be
                            // filled again.
                            if (packet.rtpTime < req.startRtpTime) {
                                server.packets[seqNo] = null;
                                timeout++;
                                continue;
                            }

                            // While only the expected end is known, the last 20 packets before
                            // endRtpTime are held back. For example, with endRtpTime 1000000 and
                            // 352 frames per packet, packets past 992960 wait until
                            // actualEndRtpTime is set or the thread is interrupted.
                            if (req.actualEndRtpTime == 0 && req.endRtpTime != 0 && packet.rtpTime > req.endRtpTime - server.framesPerPacket * 20) {
                                // close to the expected end of track => wait for the remaining packets
                                timeout++;
                                continue;
                            }

                            // The first packet at or past actualEndRtpTime stops the recording
                            // without being written; overshooting by more than one packet is
                            // logged.
                            if (req.actualEndRtpTime != 0 && packet.rtpTime >= req.actualEndRtpTime) {
                                if (packet.rtpTime > req.actualEndRtpTime) {
                                    long diff = packet.rtpTime - req.actualEndRtpTime;
                                    if (diff > server.framesPerPacket) {
                                        error("RAOPServer", "ERROR EOT after actualEndRtpTime, rtpTime=" + packet.rtpTime + ", delta=" + diff);
                                    }
                                }
                                break; // this is the last frame needed for this request
                            }

                            server.decrypt(packet);

                            // decode ALAC data
                            if (outputCodec == M4AMuxer.FOURCC_ALAC) {
                                muxer.nativeWriteSamples(packet.data, packet.length, frameLength);
                            } else if (outputCodec == M4AMuxer.FOURCC_MP4A) {
                                int n = server.alacDecoder.nativeDecode(packet.data, packet.length, pcmInBuf);
                                if (n <= 0) {
                                    error("RAOPServer", "ALAC decode error: " + n);
                                } else {
                                    // AAC input is taken from the ring only when it holds at least
                                    // one full encoder frame, and this happens before the newly
                                    // decoded PCM is appended; a shorter ring simply keeps
                                    // accumulating.
                                    if (circularPcmBuffer.getCount() >= aacInBuf.length) {
                                        // if circularPcmBuffer has at least bytesInBuffer input
                                        int nIn = circularPcmBuffer.read(aacInBuf, 0, aacInBuf.length);
                                        int nOut = server.aacEncoder.nativeEncode(aacInBuf, nIn, aacOutBuf);
                                        if (nOut < 0) {
                                            error("RAOPServer", "AAC encode error: " + nOut);
                                        } else {
                                            bytesWrittenIn += nIn;
                                            if (nOut != 0) {
                                                muxer.nativeWriteSamples(aacOutBuf, nOut, frameLength);
                                                bytesWrittenOut += 1;
                                            } else {
                                                error("RAOPServer", "AAC size 0 should not happen here");
                                            }
                                        }
                                    }
                                    // The decoder returns a frame count; multiplying it by bytes
                                    // per frame gives the PCM bytes to append, so 352 frames at 4
                                    // bytes become 1408. PCM that would overflow the ring is
                                    // dropped with an error.
                                    n *= server.audioFormat.getBytesPerFrame();
                                    if ((circularPcmBuffer.getCount() + n) > circularPcmBuffer.getCapacity()) {
                                        error("RAOPServer", "ERROR circularPcmBuffer too small");
                                    } else {
                                        circularPcmBuffer.write(pcmInBuf, 0, n);
                                    }
                                }
                            }

                            // The packet is marked consumed, its RTP time is invalidated and its
                            // slot emptied before seqNo advances, wrapping from 65535 to 0.
                            packet.consumed = true;
                            consumedRtpTime = packet.rtpTime;
                            packet.rtpTime = -1;
                            server.packets[seqNo] = null;
                        }
                        seqNo = ((seqNo == 65535) ? 0 : seqNo + 1);
                    }
                    // This check runs outside the lock: if nothing newer than the packet just
                    // consumed has arrived, the next pass waits for a notification.
                    if (server.lastRtpTime <= consumedRtpTime) {
                        // wait for next packet
                        timeout++;
                    }
                }

                // A request marked finished, as on the missing-packet path, only reports its
                // status, and its temp file is deleted in the cleanup below. Reaching the end
                // packet leaves finished false, so tags are written and the file is renamed.
                if (req.finished == true) {
                    server.setState(req.status);
                } else {
                    // Drains the PCM left in the ring in chunks of at most one encoder frame. It
                    // then feeds empty input until the encoder stops returning data, muxing each
                    // frame that is flushed.
                    if (outputCodec == M4AMuxer.FOURCC_MP4A) {
                        int n;
                        while ((n = circularPcmBuffer.getCount()) > 0) {
                            int nIn = circularPcmBuffer.read(aacInBuf, 0, Math.min(aacInBuf.length, n));
                            int nOut = server.aacEncoder.nativeEncode(aacInBuf, nIn, aacOutBuf);
                            if (nOut < 0) {
                                error("RAOPServer", "AAC encode error: " + nOut);
                                continue;
                            } else {
                                bytesWrittenIn += nIn;
                            }
                            if (nOut != 0) {
                                muxer.nativeWriteSamples(aacOutBuf, nOut, frameLength);
                                bytesWrittenOut += 1;
                            } else if (nIn == aacInBuf.length) {
                                debug("RAOPServer", "AAC size 0 should not happen here");
                            }
                        }
                        while ((n = server.aacEncoder.nativeEncode(new byte[0], 0, aacOutBuf)) > 0) {
                            // flush AAC encoder
                            muxer.nativeWriteSamples(aacOutBuf, n, frameLength);
                            bytesWrittenOut += 1;
                        }
                        // End padding is output samples minus input samples minus encoder delay.
                        // For example, 10 frames of 1024 give 10240, 38400 input bytes at 4 bytes
                        // per frame give 9600, and a delay of 512 leaves 128. Both values are
                        // halved under SBR.
                        int startPadding = server.aacEncoderInfo.getEncoderDelay();
                        int endPadding = bytesWrittenOut * frameLength - bytesWrittenIn / server.audioFormat.getBytesPerFrame() - startPadding;
                        startPadding = startPadding >> sbrActive;
                        endPadding = endPadding >> sbrActive;
                        muxer.nativeSetPriming(startPadding, endPadding);
                    }

                    // Only non-empty metadata becomes tags; the title is always present because of
                    // the fallback above.
                    if (isEmpty(title) == false) {
                        muxer.setStringTag(M4AMuxer.FOURCC_NAM, title);
                    }
                    if (isEmpty(artist) == false) {
                        muxer.setStringTag(M4AMuxer.FOURCC_ART, artist);
                    }
                    if (isEmpty(album) == false) {
                        muxer.setStringTag(M4AMuxer.FOURCC_ALB, album);
                    }
                    if (isEmpty(genre) == false) {
                        // A genre name recognized by Genre.fromName is stored as a numeric genre
                        // tag using its code plus one; any other name is stored as free text.
                        Genre g = Genre.fromName(genre);
                        if (g != null) {
                            muxer.nativeSetGenreTag(g.code + 1);
                        } else {
                            muxer.setStringTag(M4AMuxer.FOURCC_GEN, genre);
                        }
                    }
                    // Artwork is tagged only when its leading bytes identify GIF, JPEG or PNG;
                    // data that is shorter than four bytes or unrecognized is left out.
                    if (req.artwork != null) {
                        byte[] data = req.artwork;
                        int kind = -1;
                        if (data.length < 4) {
                            // too short to identify
                        } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                            kind = 12; // GIF
                        } else if (data[0] == (byte) 0xff && data[1] == (byte) 0xd8 && data[2] == (byte) 0xff) {
                            kind = 13; // JPEG
                        } else if (data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                            kind = 14; // PNG
                        }
                        if (kind != -1) {
                            muxer.setTag(M4AMuxer.FOURCC_COVR, kind, data);
                        }
                    }
                }
            } catch (Exception e) {
                // An interrupt restores the thread's interrupt flag so the outer loop stops after
                // cleanup. Any failure marks the request finished, so its temp file is deleted
                // rather than renamed.
                if (e instanceof InterruptedException) {
                    workerThread.interrupt();
                } else {
                    errorWithCause("RAOPServer", "encode error", e);
                }
                // tmpFile needs to be deleted below upon failure
                if (req != null) {
                    req.finished = true;
                }
            }
            // Cleanup runs only when a request was taken. The muxer is closed even after a
            // failure, and a close error also forces deletion of the temp file.
            if (req != null) {
                try {
                    if (muxer != null) {
                        muxer.nativeClose(true); // always close the file
                    }
                } catch (Exception e) {
                    errorWithCause("RAOPServer", "muxer error", e);
                    req.finished = true; // make sure tmpFile is deleted
                }

                if (tmpFile != null) {
                    // Finished requests also drop any buffered PCM. A successful rename is
                    // announced to the listener, if one is set.
                    if (req.finished == true) {
                        if (circularPcmBuffer != null) {
                            circularPcmBuffer.clear();
                        }
                        tmpFile.delete(); // on failure delete tmpFile
                    } else if (tmpFile.renameTo(m4aFile)) {
                        RaopListener listener = server.listener;
                        if (listener != null) {
                            listener.onFileSaved();
                        }
                    } else {
                        error("RAOPServer", "failed to rename temp file");
                    }
                }
            }
            // The AAC encoder is reset here so that its internal state does not carry over into
            // the next recording.
            if (outputCodec == M4AMuxer.FOURCC_MP4A) {
                server.aacEncoder.nativeReset();
            }
        }
    }
}
