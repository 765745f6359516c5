/*
 * Keeps parked reports in a FIFO list and replays them one at a time on its looper. Message 0
 * posts a single poll runnable. Each run hands at most one report to ReportManager.report and
 * sends message 1, which posts the same runnable again 200 ms later. Once started, the poll keeps
 * going, even over an empty queue, until message 3 stops it and clears the queue. Message 2
 * removes one tag's reports without notifying their callbacks.
 */
package app.report;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class RequestQueueHandler extends Handler {
    private LinkedList<PendingReport> queue = new LinkedList<>();
    private Runnable pollRunnable;

    public RequestQueueHandler(Looper looper) {
        super(looper);
    }

    /**
     * A replayed report whose tag is still waiting for a handshake is parked again at the tail, so
     * a queue of A then B becomes B then A.
     */
    private void dispatchNext() {
        if (queue.size() > 0) {
            PendingReport report = queue.pop();
            ReportManager.getInstance()
                    .report(report.appConfig, report.payload, report.tag, report.callback);
        }
        sendMessage(obtainMessage(1));
    }

    public static void runDispatch(RequestQueueHandler handler) {
        handler.dispatchNext();
    }
    public void enqueue(PendingReport report) {
        queue.add(report);
    }

    /**
     * A null or empty tag clears the whole queue. Unlike failByTag, removed reports' callbacks are
     * never called.
     */
    public void cancelByTag(String tag) {
        if (TextUtils.isEmpty(tag)) {
            if (queue != null) {
                queue.clear();
            }
        } else {
            Iterator<PendingReport> iterator = queue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().tag.equals(tag)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Removes the tag's reports and gives each callback the error.
     */
    public void failByTag(String tag, Throwable err) {
        Iterator<PendingReport> iterator = queue.iterator();
        while (iterator.hasNext()) {
            PendingReport report = iterator.next();
            if (report.tag.equals(tag)) {
                iterator.remove();
                if (report.callback != null) {
                    report.callback.onError(err);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // 0: 开始轮询队列
            case 0:
                if (pollRunnable == null) {
                    post(pollRunnable = new Runnable() {
                        @Override
                        public void run() {
                            runDispatch(RequestQueueHandler.this);
                        }
                    });
                }
                break;
            // 1: 200ms 后处理下一个
            case 1:
                // Once message 3 has cleared pollRunnable, a message 1 still in flight does
                // nothing, which ends the loop.
                if (pollRunnable != null) {
                    postDelayed(pollRunnable, 200);
                }
                break;
            // 2: 移除指定 tag 的请求
            case 2:
                String tag = (String) msg.obj;
                // An empty tag is ignored here, so message 2 never clears the whole queue; only
                // message 3 does.
                if (!TextUtils.isEmpty(tag)) {
                    cancelByTag(tag);
                }
                break;
            // 3: 停止轮询并清空队列
            case 3:
                if (pollRunnable != null) {
                    this.removeCallbacks(pollRunnable);
                }
                pollRunnable = null;
                cancelByTag(null);
                break;
        }
    }
}
