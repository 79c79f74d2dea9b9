package app.net;

import app.games.service.SubmitScoreOp;
import app.signin.LinkEntry;
import app.signin.PageIndex;
import app.signin.SignInManager;
import mojo.EventDispatcher;
import mojo.Platform;

abstract public class Transport extends EventDispatcher {
	public static PageIndex timers;

	public int flags;
	
	public abstract void onPeerFailed(PeerChannel channel, boolean hadConnection);

	public abstract void reset();

	public boolean hasFlag(int f){
		return (flags & (1 << f)) != 0;
	}

	public abstract void sendCommand(EventSource command);

	public abstract boolean isOpen();

	public abstract boolean canSend();

	public abstract void destroyTransport();

	public abstract void onPacket(PeerChannel channel, int event, ByteStream args);

	public abstract void onPayload(ByteStream args);

	public void updateTimer(long ntp) {
		int i = 0, j = timers.links.length;
		LinkEntry link = null;

		// first link of type 0, if any
		for(;i<j;++i){
			link = timers.links[i];
			if (link.type == 0) {
				break;
			}
		}
		if (i == j) link = null;

		if (link == null) return;
		if(ntp <= link.modified)return;

			link.modified = ntp;
			String path = link.name;
			SignInManager thiz = (SignInManager) this;
			if(thiz.hasAccount()){
				try {
					w.d_2 client = thiz.snapshotsClient;
					x.n_2.a_2 builder = new x.n_2.a_2<>();
					builder.a = new SubmitScoreOp(path, ntp);
					builder.d = 6637;
					client.c(1, builder.a());
				} catch (Exception e) {
					Platform.logError(e);
				}
			}
	}
}
