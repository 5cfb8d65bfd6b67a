import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQWWEX extends MIDlet implements Runnable {
	static AppTHQWWEX instance;
	private static Object lock = new Object();
	private static byte[] rawBytes;
	private static Graphics graphics;
	private static int[] stateValues = new int[72];
	private static final int[] eventQueue2 = new int[16];
	private static int eventCount;
	protected static final Object[] layers = new Object[38];
	private static Entity[] entities = new Entity[38];
	private static Layer[] layers2 = new Layer[1];
	private static boolean[] channelOn = {false, true, false};
	private static boolean audioLoaded;
	private static boolean paused;
	/**
	 * Per-channel volume, 0 while the channel is off; savedVolumes holds the volume to restore.
	 */
	private static int[] pageFlags = {0, 3, 0}, savedVolumes = {0, 3, 0};
	private static boolean[] dirty2 = new boolean[3];
	/**
	 * -1 means no current sound on that channel.
	 */
	private static int[] lastIds = {-1, -1, -1};
	private static String[] stringTable = new String[309];
	private static final int[] stringOffsets = new int[309];
	static String baseUrl;
	private static int[] valueTable = new int[129];
	private static int[] progress;
	private static byte[] byteBuffer;
	private static DataInputStream resourceStream;
	private static byte[] buffer, dataBuffer;
	private static int imageIndex, audioOffset;
	private static int[] counters;
	private static boolean imagesLoaded, configLoaded, audioReady, stringsLoaded;
	private static byte[][] byteTables;
	private static boolean initialized;
	private static byte[][] charClasses;
	private static String languageSuffix;
	private static boolean loading, loaded, repaintNeeded;
	private static volatile boolean threadRunning;
	private static boolean shown, started, ready, soundOn, vibrationOn, exitRequested;

	private static void queueLoad(int slot, int unused, int value) {
		int index = slot;
		int flag = 1;
		// Queues a channel-1 play (type 2) with index 100, only for entities on channel 1.
		if ((entities[index] != null && (entities[index].getChannel() == 1 ? 1 : 0) != 0 ? 1 : 0) != 0)
			enqueue(2, slot, 100, value);
	}

	private static void queueSound(int value) {
		// Type 5 with id 63 stops every channel-1 sound, and value is passed to stop.
		enqueue(5, 63, 0, value);
	}

	private static void queueStopAll() {
		enqueue(7, 63, 0, 0);
	}

	/**
	 * Volume 0 turns channel 1 off and keeps the old volume. A non-zero volume after 0 is saved
	 * first so setChannelState restores it. Changes between non-zero volumes only mark the channel
	 * dirty.
	 */
	private static void setChannelVolume(int volume) {
		int flag = 1;
		int value = volume;
		if (pageFlags[1] != value) {
			int previous = pageFlags[1];
			if (value == 0 && previous != 0) {
				setChannelState(false, 1);
				pageFlags[1] = value;
			} else if (value != 0 && previous == 0) {
				savedVolumes[1] = value;
				setChannelState(true, 1);
			} else {
				dirty2[1] = true;
				pageFlags[1] = value;
			}
		}
	}

	private static boolean isAnyChannelOn() {
		if (!channelOn[1] && !channelOn[2] && !channelOn[0])
			return false;
		else
			return true;
	}

	static final boolean isChannelOneOn() {
		return channelOn[1];
	}

	private static final void enqueue(int type, int id, int index, int value) {
		int encoded = encodeEvent(type, id, index, value);
		// Events beyond 16 are dropped silently.
		if (eventCount < 16)
			eventQueue2[eventCount++] = encoded;
	}

	// Packs type (4 bits), id (6 bits), index (7 bits) and value (15 bits) into one event word.
	private static final int encodeEvent(int type, int id, int index, int value) {
		// Fields are not masked, so a value above 32767 or an index above 127 spills into the
		// field above. Example: encodeEvent(2, 5, 100, 0) is 0x21720000. Types used here stay
		// within 1 to 7, which keeps the top bit clear for the signed shifts that decode them.
		return type << 28 | id << 22 | index << 15 | value;
	}

	private static final void clearEvents(int count, int type, int id) {
		// -1 for type or id matches anything. Cleared entries become 0 and still count in
		// eventCount.
		for (int k = 0; k < count; k++)
			if ((type == -1 || (eventQueue2[k] & 0xf0000000) >> 28 == type) && (id == -1 || (eventQueue2[k] & 0xfc00000) >> 22 == id))
				eventQueue2[k] = 0;

	}

	private static final void stopActive() {
		for (int slot = 0; slot < 1; slot++)
			if (layers2[0] != null && layers2[0].isPlaying(true))
				layers2[0].stop(0);
		lastIds[1] = -1;
	}

	/**
	 * Kinds 1 to 3 play on channels 0 to 2. The value field arrives as arg1 and the index field as
	 * arg2. A dropped event also returns true: missing entity, channel 0 while paused, outranked,
	 * or a non-resumable sound that cannot play. A resumable sound that cannot start gives false.
	 */
	private static final boolean playEvent(int event) {
		int id = (event & 0xfc00000) >> 22;
		int arg2 = (event & 0x3f8000) >> 15;
		int arg1 = event & 0x7fff;
		int kind;
		int slot = (kind = (event & 0xf0000000) >> 28) - 1;
		if (entities[id] == null) return true;
		if (kind == 1) {
			if (paused) return true;
		} else

		if (id == lastIds[1] || id == lastIds[2]) {
			if (paused) return false;
			Layer layer;
			if ((layer = findActiveSlot(id)) != null) {
				layer.apply(arg1, arg2);
				return true;
			}
			return false;


		} else {
			for (int idx = 0; idx < 1; idx++) {
				if (layers2[0] != null && layers2[0].isPlaying(true) && layers2[0].getEntity().getId() == id) {
					findActiveSlot(id).apply(arg1, arg2);
					lastIds[slot] = id;
					return true;
				}
			}
		}

		if (!paused && channelOn[slot] && pageFlags[slot] != 0) {
			// On channels 1 and 2, a current sound of higher priority keeps playing and the new
			// event is dropped with true.
			if (slot != 0 && lastIds[slot] != -1 && findActiveSlot(lastIds[slot]).getPriority() > entities[id].getPriority())
				return true;
			Layer layer = null;
			Layer candidate;
			// An idle layer that already holds this entity is restarted without setEntity.
			for (int idx = 0; idx < 1; idx++) {
				if ((candidate = layers2[0]) != null && !candidate.isPlaying(true))
					if (candidate.getEntity() == entities[id]) {
						if (candidate.start(arg1, arg2)) {
							if (slot != 0) lastIds[slot] = id;
							return true;
						}
						return false;
					} else
						layer = candidate;
			}

			if (layer == null) {
				Entity entity;
				int entityCost = (entity = entities[id]).getPriority();
				int entityW = entity.getChannel();
				int pick = -1;
				int bestCost = Integer.MAX_VALUE;
				for (int idx = 0; idx < 1; idx++) {
					int cost;
					int activeChannel;
					if (layers2[0] != null && layers2[0].isPlaying(true)) {
						cost = layers2[0].getPriority();
						// With one layer bestCost stays at Integer.MAX_VALUE, so only the test
						// against the new entity's priority matters. A channel-0 sound gives way
						// at equal or lower priority. A channel 1 or 2 sound gives way at equal
						// priority only to another channel 1 or 2 sound, and otherwise only to a
						// strictly higher one.
						if ((activeChannel = layers2[0].getEntity().getChannel()) == 0 && cost <= entityCost && cost <= bestCost || activeChannel != 0 && entityW == 0 && cost < entityCost && cost < bestCost || activeChannel != 0 && entityW != 0 && cost <= entityCost && cost < bestCost)
							pick = 0;
					}
				}

				if (pick != -1) {
					boolean resumable = layers2[0].getEntity().isResumable();
					int activeId = layers2[0].getEntity().getId();
					int activeChannel = layers2[0].getEntity().getChannel();
					int position = layers2[0].getPosition();
					// The stop (type channel + 4) for the displaced sound is applied at once, not
					// queued.
					applyEvent(encodeEvent(activeChannel + 4, activeId, 0, 0));
					// A displaced resumable sound is requeued at its position only when it sits on
					// a different channel. It is skipped if a stop-all, a stop for it or a play
					// for it is already queued, so it is neither started twice nor restarted
					// against a pending stop.
					if (resumable && activeChannel != entityW) {
						int noPending = 1;
						for (int q = 0; q < eventCount; q++) {
							int queuedType = (eventQueue2[q] & 0xf0000000) >> 28;
							int queuedId = (eventQueue2[q] & 0xfc00000) >> 22;
							if (queuedType == 7 || queuedType == activeChannel + 4 && (queuedId == -1 || queuedId == activeId) || queuedType == activeChannel + 1 && queuedId == activeId) {
								noPending = 0;
								break;
							}
						}

						// Requeue the interrupted sound so it resumes later.
						if (noPending != 0)
							enqueue(activeChannel + 1, activeId, position, 0);

					}
					candidate = layers2[0];
				} else
					candidate = null;
				layer = candidate;
			}

			if (layer != null) {
				layer.setEntity(entities[id]);
				if (layer.start(arg1, arg2)) {
					if (slot != 0) lastIds[slot] = id;
					return true;
				}
				return false;
			}

			return false;
		}

		if (!entities[id].isResumable())
			return true;
		else
			return false;
	}

	private static final void applyEvent(int event) {
		int id = (event & 0xfc00000) >> 22;
		int arg = event & 0x7fff;
		int kind;
		// Kinds 4 to 6 stop channels 0 to 2. Id 63 matches every sound on the channel, and the
		// value field is passed to stop. Only channels 1 and 2 keep a current id to clear.
		int type = (kind = (event & 0xf0000000) >> 28) - 4;
		for (int slot = 0; slot < 1; slot++)
			if (layers2[0] != null && layers2[0].isPlaying(true) && layers2[0].getEntity().getChannel() == type && (id == 63 || layers2[0].getEntity().getId() == id))
				layers2[0].stop(arg);

		if (type != 0)
			lastIds[type] = -1;
	}

	static boolean isDirty(int channel) {
		return dirty2[channel];
	}

	private static void loadAudioIndex() {
		if (audioLoaded)
			return;
		try {
			InputStream resourceAsStream = ((Object) AppTHQWWEX.instance).getClass().getResourceAsStream(resourcePath("/audio"));
			// Layout is 3 header bytes, an entry count, then per entry a presence flag and, when
			// present, 6 bytes of fields. A shared byte of -1 means the entry's own data follows
			// as an int length plus bytes. Any other value names an earlier entry, whose entity
			// must already exist.
			DataInputStream stream;
			int offset;
			(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
			int readUnsignedByte = stream.readUnsignedByte();
			offset = 4;
			for (int index = 0; index < readUnsignedByte; index++) {
				offset++;
				if (stream.readBoolean()) {
					boolean readBoolean = stream.readBoolean();
					int readUnsignedByte1 = stream.readUnsignedByte();
					int readUnsignedByte2 = stream.readUnsignedByte();
					int readUnsignedByte3 = stream.readUnsignedByte();
					boolean readBoolean1 = stream.readBoolean();
					byte readByte = stream.readByte();
					// offset now points at the int length of this entry's data. Example: a present
					// first entry goes from 4 to 5 to 11, so startOffset is 11 and the next entry
					// starts at 15 plus the length.
					offset += 6;
					int target = readByte;
					if (readByte == -1)
						target = index;

					// Entries that share another entry's data reuse its offset.
					int startOffset = offset;
					if (target != index)
						startOffset = entities[target].getOffset();

					entities[index] = new Entity(index, readUnsignedByte1, readUnsignedByte2, readUnsignedByte3, readBoolean, readBoolean1, target, startOffset);
					if (readByte == -1) {
						int readInt = stream.readInt();
						stream.skipBytes(readInt);
						offset += readInt + 4;
					}
				}
			}
			stream.close();
			for (int index = 0; index < 1; index++)
				layers2[index] = new NullSlot();
		} catch (Exception e) {
		}
		// This is set even after a failed read, so the index is never reread. layers2 is filled
		// only when the whole read succeeded.
		audioLoaded = true;
	}

	private static final byte[] readPageData(Entity entity) {
		try {
			// The stream only moves forward, and audioOffset is its position, so entities must be
			// read in increasing offset order. Any error gives null.
			resourceStream.skipBytes(entity.getOffset() - audioOffset);
			int length;
			byte[] bytes = new byte[length = resourceStream.readInt()];
			readFullyInto(resourceStream, bytes, 0, length);
			audioOffset = entity.getOffset() + 4 + length;
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	private static final boolean isPendingLoad(int type, int index) {
		if (layers[index] == null && entities[index] != null && entities[index].getSourceId() == type)
			return true;
		else
			return false;
	}

	/**
	 * Handles one entry per call and returns true once all 38 are done, closing the stream. Data
	 * is read when this slot is needed or when a later unloaded entry names this index as its
	 * source. All of those slots then share the same array.
	 */
	private static boolean loadNextPage() {
		if (imageIndex < 38) {
			boolean pageNeeded = isPageNeeded(imageIndex);
			int needLoad = layers[imageIndex] == null && pageNeeded ? 1 : 0;
			int current;
			int next = (current = imageIndex) + 1;
			int shared;
			while (true) {
				if (next >= 38) {
					shared = 0;
					break;
				}
				if (isPendingLoad(current, next)) {
					shared = 1;
					break;
				}
				next++;
			}
			int hasShared = shared;
			if (needLoad != 0 || hasShared != 0) {
				Object value;
				if (needLoad == 0 && (hasShared == 0 || layers[imageIndex] != null)) {
					value = layers[imageIndex];
				} else {
					int slot = imageIndex;
					value = readPageData(entities[slot]);
				}
				if (needLoad != 0) {
					int slot = imageIndex;
					layers[slot] = value;
				}
				if (hasShared != 0) {
					for (int other = imageIndex + 1; other < 38; other++) {
						if (isPendingLoad(imageIndex, other))
							layers[other] = value;
					}
				}
			}
			if (pageNeeded)
				progress[1]++;
			imageIndex++;
		}
		if (imageIndex == 38) {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (Exception e) {
				}
				resourceStream = null;
			}
			return true;
		} else {
			return false;
		}
	}

	static final void stopChannel(int channel) {
		if (channel != 1 && channel != 2) return;
		int id;
		if ((id = lastIds[channel]) == -1) return;
		Entity entity;
		if ((entity = entities[id]) == null) return;
		Layer layer;
		if ((layer = findActiveSlot(id)) == null) return;
		int position = layer.getPosition();
		// The stop is queued before the resume event, so a resumable sound restarts from its
		// position after the stop.
		enqueue(channel + 4, 63, 0, 0);
		if (entity.isResumable()) enqueue(channel + 1, id, position, 0);
	}

	private static boolean isPageNeeded(int index) {
		int chunk;
		if (entities[index] != null && testBits(chunk = readChunkValue(7, index, 0), buffer))
			return true;
		else
			return false;
	}

	private static final Layer findActiveSlot(int id) {
		for (int slot = 0; slot < 1; slot++) {
			Layer layer;
			if ((layer = layers2[0]) != null && layer.getEntity() != null && layer.getEntity().getId() == id && layer.isPlaying(true)) return layer;
		}

		return null;
	}

	/**
	 * Switching on restores the saved volume, or 3 if none was saved. Channel 0 is turned off by a
	 * queued stop for that channel. Channels 1 and 2 suspend or resume the layer directly, setting
	 * dirty on resume and clearing it on suspend.
	 */
	private static final void setChannelState(boolean on, int channel) {
		if (on != channelOn[channel]) {
			channelOn[channel] = on;
			if (on) {
				if (savedVolumes[channel] != 0)
					pageFlags[channel] = savedVolumes[channel];
				else
					pageFlags[channel] = 3;
				if (channel != 0) {
					for (int slot = 0; slot < 1; slot++)
						if (layers2[0] != null && layers2[0].getEntity() != null && layers2[0].getEntity().getChannel() == channel) {
							layers2[0].resume();
							dirty2[channel] = true;
						}
					return;
				}
			} else {
				savedVolumes[channel] = pageFlags[channel];
				pageFlags[channel] = 0;
				if (channel == 0) {
					enqueue(4, 63, 0, 0);
					return;
				}
				for (int slot = 0; slot < 1; slot++)
					if (layers2[0] != null && layers2[0].getEntity() != null && layers2[0].getEntity().getChannel() == channel) {
						layers2[0].suspend(false);
						dirty2[channel] = false;
					}

			}
		}
	}

	static final int getVolume(int channel) {
		return pageFlags[channel];
	}

	static final String getString(int index) {
		if (index < 0)
			return null;
		return stringTable[index];
	}

	private static String getIndexedString(int index) {
		// Index 53 and up goes to getGeneratedString from 3, e.g. 53 gives 3; lower indices read
		// stringTable from 17.
		if (index >= 53)
			return getGeneratedString(index + 3 - 53);
		return stringTable[index + 17];
	}

	private static void loadStringOffsets() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(((Object) AppTHQWWEX.instance).getClass().getResourceAsStream(new StringBuffer().append("/wwex").append(languageSuffix).toString()))).readUnsignedByte();
			stream.readUnsignedByte();
			stream.readUnsignedByte();
			int entries = stream.readUnsignedShort();
			int offset = 5;
			for (int index = 0; index < entries; index++) {
				int key = stream.readUnsignedShort();
				// The header is 3 bytes plus a count, so the first key sits at offset 5. Each
				// stored offset points at the entry's length short, which loadNextString reads
				// before a readUTF record. Real offsets are therefore 7 or more, and 0 marks a
				// missing key. Example: a first entry of length 10 stores 7, and the next key sits
				// at 19.
				stringOffsets[key] = offset += 2;
				int len = stream.readUnsignedShort();
				stream.skipBytes(len);
				offset += len + 2;
			}
			// Any read error, including a key of 309 or more, ends the scan with the table partly
			// filled.
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops strings whose selection bit is clear, and counts selected, unloaded strings that have
	 * an offset.
	 */
	private static int countLoadedStrings() {
		int count = 0;
		for (int index = 0; index < 309; index++) {
			int chunk;
			if (testBits(chunk = readChunkValue(5, index, 0), buffer)) {
				if (stringTable[index] == null && stringOffsets[index] != 0)
					count++;
			} else
				stringTable[index] = null;
		}
		return count;
	}

	private static void openStringStream() {
		if (resourceStream != null)
			return;
		resourceStream = new DataInputStream(((Object) AppTHQWWEX.instance).getClass().getResourceAsStream(new StringBuffer().append("/wwex").append(languageSuffix).toString()));
		audioOffset = 0;
		// Starting at -1 lets advanceStringIndex land on the first selected index that has an
		// offset.
		imageIndex = -1;
		advanceStringIndex();
	}

	/**
	 * Loads at most one string per call, skipping strings already present by their length. Returns
	 * true once past the last index and closes the stream.
	 */
	private static boolean loadNextString() {
		int loaded = 0;
		while (imageIndex < 309 && loaded == 0) {
			try {
				resourceStream.skipBytes(stringOffsets[imageIndex] - audioOffset);
				int readUnsignedShort = resourceStream.readUnsignedShort();
				if (stringTable[imageIndex] == null) {
					stringTable[imageIndex] = resourceStream.readUTF();
					progress[1]++;
					loaded = 1;
				} else
					resourceStream.skipBytes(readUnsignedShort);
				audioOffset = stringOffsets[imageIndex] + 2 + readUnsignedShort;
				advanceStringIndex();
			} catch (Exception e) {
			}
		}
		if (imageIndex == 309) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Calls alternate: if a result from the previous call is held, it is cleared and an update
	 * requested instead of checking. Otherwise record 48 is swapped in as the selection, its
	 * strings are loaded and tested, then buffer is restored and the original selection reloaded.
	 */
	static final void checkStrings() {
		if (baseUrl != null) {
			baseUrl = null;
			requestUpdate(true);
			return;
		}
		dataBuffer = buffer;
		buffer = readRecord6(48);
		countLoadedStrings();
		openStringStream();
		while (!loadNextString())
			;
		StringBuffer result = new StringBuffer();
		StringBuffer line = new StringBuffer();
		try {
			DataInputStream stream;
			for (short key = (stream = new DataInputStream(((Object) AppTHQWWEX.instance).getClass().getResourceAsStream(resourcePath("/$check")))).readShort(); key != -1; key = stream.readShort()) {
				byte count = stream.readByte();
				for (int index = 0; index < count; index++) {
					byte mode = stream.readByte();
					int kind = stream.readUnsignedByte();
					byte second;
					byte third;
					third = second = stream.readByte();
					if (mode != 0)
						third = stream.readByte();
					String string = getString(key);
					line.setLength(0);
					if (string != null) {
						boolean exact = mode == 2;
						int hasMode = mode != 0 ? 1 : 0;
						int kindCode = kind;
						byte a2 = second;
						byte a3 = third;
						String text = string;
						int copy = kindCode;
						long value;
						// Kinds without a limit get -1L, which unpacks to 65535 for both limits.
						switch (kindCode) {
							case 5:
								value = TextLimits.limit5;
								break;
							case 164:
								value = TextLimits.limit164;
								break;
							case 106:
								value = TextLimits.limit106;
								break;
							case 89:
								value = TextLimits.limit89;
								break;
							case 111:
								value = TextLimits.limit111;
								break;
							case 104:
								value = TextLimits.limit104;
								break;
							case 130:
								value = TextLimits.limit130;
								break;
							case 113:
								value = TextLimits.limit113;
								break;
							case 155:
								value = TextLimits.limit155;
								break;
							case 102:
								value = TextLimits.limit102;
								break;
							case 175:
								value = TextLimits.limit175;
								break;
							case 33:
								value = TextLimits.limit33;
								break;
							case 105:
								value = TextLimits.limit105;
								break;
							case 153:
								value = TextLimits.limit153;
								break;
							case 90:
								value = TextLimits.limit90;
								break;
							case 176:
								value = TextLimits.limit176;
								break;
							case 149:
								value = TextLimits.limit149;
								break;
							case 116:
								value = TextLimits.limit116;
								break;
							case 31:
								value = TextLimits.limit31;
								break;
							default:
								value = -1L;
								break;
						}
						// Low 16 bits hold the height limit, the next 16 bits the width limit.
						long packed = value;
						int lo = (int) value & 0xffff;
						int hi = (int) (packed >> 16) & 0xffff;
						int code;
						check:
						{
							// Codes are 2 for a glyph missing from the font, 3 for a break after a
							// non-break character, 4 for wider than hi, 5 for taller than lo, 6
							// for too many lines and 0 for a pass. A zero limit skips the width
							// and height tests that check for it.
							if (hasMode != 0) {
								if (!exact) {
									int r;
									if ((r = wrapLines(hi, lo, text, a3, a2)) > lo) {
										code = 5;
										break check;
									}
								} else {
									int limit;
									if ((limit = fontHeight(text.indexOf("{h}") >= 0 ? (int) a3 : (int) a2)) > lo && lo > 0) {
										code = 5;
										break check;
									}
								}
								int r;
								if ((r = measureText(text, hi, a3, a2, exact)) != 0)
									code = r;
								else
									code = 0;
							} else if (charClasses[a2][0] == 1 && containsMissingGlyph(text, 0, text.length(), a2))
								code = 2;
							else if (textWidth((int) a2, (Object) text) > hi && hi > 0)
								code = 4;
							else if (fontHeight(a2) > lo && lo > 0)
								code = 5;
							else
								code = 0;
						}
						int reason = code;
						if (code != 0) {
							if (line.length() != 0)
								line.append(",");
							line.append(index);
							line.append(":");
							line.append(reason);
						}
					}
				}
				// The result reads as key=index:code parts joined by "; ", e.g. "12=2:5; 40=0:4".
				if (line.length() != 0) {
					if (result.length() != 0)
						result.append("; ");
					result.append(key);
					result.append("=");
					result.append((Object) line);
				}
			}
			stream.close();
			// Gives the collector a chance before the original strings are reloaded.
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}
		buffer = dataBuffer;
		countLoadedStrings();
		openStringStream();
		while (!loadNextString()) ;
		baseUrl = result.toString();
	}

	private static void advanceStringIndex() {
		++imageIndex;
		int chunk;
		// Skips indices that are not selected or have no stored offset.
		while (imageIndex < 309 && (!testBits(chunk = readChunkValue(5, imageIndex, 0), buffer) || stringOffsets[imageIndex] == 0))
			imageIndex++;
	}

	private static final int measureText(String s, int width, int start, int id, boolean exact) {
		int length = s.length();
		int pos = 0;
		int segment = -1, advance;
		int lines = 0;
		while (pos < length && (advance = fittingLength(segment = findBreakPoint(segment, s, pos, start, id), width, s, pos)) != 0) {
			++lines;
			if (charClasses[segment][0] == 1 && containsMissingGlyph(s, pos, advance, segment))
				return 2;
			if ((pos += advance) >= length)
				break;
			char charAt;
			// A line may only end after a space, hyphen, soft hyphen, zero-width space or '|'.
			if ((charAt = s.charAt(pos - 1)) != ' ' && charAt != '-' && charAt != '\u00ad' && charAt != '\u200b' && charAt != '|')
				return 3;
		}
		// Exact mode allows up to 256 lines, otherwise 20.
		if (exact && lines > 256 || !exact && lines > 20)
			return 6;
		return 0;
	}

	private static int signum(int value) {
		if (value == 0)
			return 0;
		else if (value < 0)
			return -1;
		else
			return 1;
	}

	static final int abs(int value) {
		if (value < 0)
			return -value;
		else
			return value;
	}

	static final int max(int a, int b) {
		if (a > b)
			return a;
		else
			return b;
	}

	static final int min(int a, int b) {
		if (a < b)
			return a;
		else
			return b;
	}

	static final int clamp(int value, int low, int high) {
		if (value < low)
			return low;
		else if (value > high)
			return high;
		else
			return value;
	}

	// Integer square root, one result bit per step.
	private static int isqrt(int value) {
		int result = 0;
		// 1 << 28 is the highest power of four below the sign bit. Example: isqrt(10) is 3, and
		// negative input gives 0.
		int bit = 268435456;
		while (bit != 0) {
			int trial = result + bit;
			result >>= 1;
			if (trial <= value) {
				value -= trial;
				result += bit;
			}
			bit >>= 2;
		}
		return result;
	}

	// A quarter turn ahead of sin.
	static final int cos(int angle) {
		return sin(angle + 128);
	}

	static final int cosScaled(int angle, int scale) {
		// Same 128 shift as cos, so a full turn is 512 angle units.
		return sinScaled(angle + 128, scale);
	}
}
