/*
 * Holds an array with a gap between head and tail: grow reopens a char gap at a new position and
 * readInto copies the text on both sides of it, while append writes length-prefixed byte records
 * at writeIndex and wraps back to zero once it reaches head. The byte-array constructor suits
 * append, and the char-array constructor suits grow and readInto.
 */
package app.net;

import app.core.IntBuffer;

// 循环缓冲区
public final class GapBuffer {
	static final int INITIAL_CAPACITY = 0x1000;

	public Object data;
	public int head, tail;

	public int limit;

	// 用于循环写逻辑
	public int writeIndex;

	public GapBuffer(int initialCapacity) {
		this.head = Math.max(initialCapacity, INITIAL_CAPACITY);
		this.data = new byte[this.head + 256];
	}

	public GapBuffer() {
		this.data = new char[0];
		this.head = -1;
		this.tail = -1;
		this.limit = 50;
		this.writeIndex = 100;
	}

	public final void grow(int s) {
		int gap = Math.max(1, writeIndex);
		
		// s: new head
		int o = tail - head;
		char[] b = (char[])data;
		// The new length adds the gap width and drops the old gap. For example, length 10 with
		// head 3, tail 5 and writeIndex 4 gives 12.
		int nn = gap - o + b.length;
		
		int t1 = s + gap;
		char[] b1 = new char[nn];

		if(o == 0){
			System.arraycopy(b,0,b1,0,s);
			System.arraycopy((char[])data,s,b1,t1,nn-t1);
		}else if (s < head) {
			int delta = head - s;

			System.arraycopy(b, 0, b1, 0, s);
			System.arraycopy((char[])data, s, b1, t1, delta);
			System.arraycopy((char[])data, tail, b1, t1 + delta, ((char[])data).length - tail);
		} else {
			int delta = s - head;

			System.arraycopy(b, 0, b1, 0, head);
			System.arraycopy((char[])data, tail, b1, head, delta);
			System.arraycopy((char[])data, tail + delta, b1, t1, nn - t1);
		}
		
		data = b1;
		head = s;
		tail = t1;
	}

	public final void append(ByteStream bs) {
		byte[] ba = bs.data;
		int brp = bs.readPos;
		int blmt = bs.limit;
		int count = blmt - brp;
		int wi = writeIndex;
		int lmt = limit;
		
		// A record is dropped silently only when limit lies ahead of writeIndex and the length
		// byte plus payload would cross it.
		if(lmt > wi && (wi + count + 1 > lmt)){
			return;
		}
		
		this.tail += 1;
		
		byte[] buf = (byte[])data;
		
		// The length is stored in a single byte, so only its low 8 bits are kept.
		buf[wi++] = (byte)count;
		System.arraycopy(ba,brp,buf,wi,count);
		writeIndex = wi + count;

		if(writeIndex >= head) writeIndex = 0;
	}

	public final void readInto(IntBuffer b, int l) {
		int h = head;
		if (l <= h) b.append((char[])data, 0, l);
		else if (h < 0) {
			// A negative head means the content starts -head chars past tail.
			int start = -h;

			b.append((char[])data, tail + start, l);
		} else {
			b.append((char[])data, 0, h - 0);
			b.append((char[])data, tail, l - head);
		}
	}
}
