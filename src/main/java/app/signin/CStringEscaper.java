/*
 * Renders a byte sequence as C-style escaped text: named escapes for quotes, backslash and control
 * characters, printable ASCII unchanged, and every other byte as a backslash plus three octal
 * digits. It also launches a received Intent with request code 29443.
 */
package app.signin;

import android.content.Intent;

import w.j_2;

import y0.t1;

public final class CStringEscaper implements e1.e_2, z.h_2 {
	public static String escapeBytes(t1 self) {
		StringBuilder result = new StringBuilder(self.size());
		for (int i = 0; i < self.size(); i++) {
			int b = self.k(i);
			switch (b) {
				case 34:
					result.append("\\\"");
					break;
				case 39:
					result.append("\\'");
					break;
				case 92:
					result.append("\\\\");
					break;
				case 7:
					result.append("\\a");
					break;
				case 8:
					result.append("\\b");
					break;
				case 12:
					result.append("\\f");
					break;
				case 10:
					result.append("\\n");
					break;
				case 13:
					result.append("\\r");
					break;
				case 9:
					result.append("\\t");
					break;
				case 11:
					result.append("\\v");
					break;
				default:
					if (b >= 32 && b <= 126) {
						result.append((char) b);
					} else {
						// Three-digit octal escape.
						result.append('\\');
						// The masks keep only the low eight bits, so 200, or its sign-extended
						// form -56, becomes \310: (200>>>6)&3 = 3, (200>>>3)&7 = 1, 200&7 = 0.
						result.append((char) ('0' + ((b >>> 6) & 3)));
						result.append((char) ('0' + ((b >>> 3) & 7)));
						result.append((char) ('0' + (b & 7)));
					}
					break;
			}
		}
		return result.toString();
	}

	@Override
	public Object a(j_2 task) {
		return null;
	}

	@Override
	public void b(Object data) {
		SignInManager.launchForResult((Intent) data, 29443);
	}
}
