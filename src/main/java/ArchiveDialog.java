/*
 * Runs a modal dialog that asks for confirmation and then uploads or downloads a save archive over
 * HTTP, drawing itself on a shared Canvas. A static entry point reuses one instance and calls
 * prepare, which resets the per-call fields and starts a worker thread on run. It then calls
 * showConfirm to enter the confirm state and polls finished every 500 ms. Keys forwarded to
 * keyPressed move the dialog from confirm (23) to transfer (21), where run sends the request and
 * switches to success (2) or failure (3). close clears running, so the loop ends and sets
 * finished. paint wraps message into lines, and run reads those lines to clamp scrolling.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import http.HttpRequest;
import http.HttpResponse;

public final class ArchiveDialog implements Runnable {

    /**
     * The one shared dialog, created by the first upload or download call and reused after that,
     * so later calls keep the Canvas and server URLs from that first construction.
     */
    public static ArchiveDialog instance = null;
    /**
     * True only while uploadArchive or downloadArchive is blocked polling for finished.
     */
    public static boolean waiting = false;
    /**
     * Set by run after its loop exits; the static entry points spin until it turns true.
     */
    private boolean finished = false;
    private boolean succeeded = false;
    /**
     * Stays -1 until showConfirm runs; setState stores any value but only gives text and labels to
     * 2, 3, 21 and 23.
     */
    private int state = -1;
    private boolean running = true;
    private String message = null;
    private String lastMessage = null;
    private String[] lines = null;
    private String leftLabel = null;
    private String rightLabel = null;
    private static int leftKey = -6;
    private static int rightKey = -7;
    /**
     * Set to 3, 4, 5 or 6 by keyPressed and cleared by releaseKeys; while it stays 3 or 4, each
     * 100 ms tick of run scrolls by 7 px.
     */
    private static int pressedKey = 0;
    private String gameCode = "";
    private boolean requestOption = false;

    private static Canvas canvas;
    private int mode = 0;
    private String saveId = "0";
    private String firstExtra;
    private String secondExtra;

    // 当前的屏幕宽度高度
    private static int width;
    private static int height;
    private static Font font;

    /**
     * Vertical text scroll in pixels, always zero or negative; setState resets it so each new
     * message starts at the top.
     */
    private int offset=0;
    private String uploadUrl="http://203.0.113.1/gs/upstore.do?";
    private String downloadUrl="http://203.0.113.1/gs/downstore.do?";

    /**
     * The upload payload in mode 0, or the downloaded body in mode 1, which downloadArchive
     * returns.
     */
    private byte[] data=null;
    private String result=null;

    private ArchiveDialog(MIDlet midlet,
			  Canvas targetCanvas)
    {
        canvas = targetCanvas;
        // The application property Archive-Server, when present, replaces the base of both
        // endpoints, while the paths after it stay fixed.
        String server = midlet.getAppProperty("Archive-Server");
        if (server != null) {
            uploadUrl = server + "/gs/upstore.do?";
            downloadUrl = server + "/gs/downstore.do?";
        }
    }

    /**
     * Only stops the loop; finished is set by run once it sees running false, within one 100 ms
     * tick.
     */
    private void close() {
        result=null;
        this.running = false;
    }

    /**
     * Resets the scroll, then sets the message and soft-key labels for the new state; any other
     * state value returns after only storing it and resetting the offset.
     */
    private void setState(int state)
    {
        this.state = state;
        offset=0;
        switch (this.state) {
            case 2:
                setSoftKeys("", null);
 	        break;
             case 3:
                 if(mode==0){
                     message = "上传存档失败了！请尝试多几次！\n";
                 }else if(mode==1){
                     message = "下载存档失败了！请尝试多几次！确认此ID号有存档。\n";
                 }
                 // result is still null if the request threw before a body was read, and string
                 // concatenation then appends the text null.
                 message+=result;
                 setSoftKeys(null, "");
                 break;
            case 21:
                if(mode==0){
                    message="正在上传存档，请稍候...";

                }else if(mode==1){
                    message="正在下载存档，请稍候...";
                }
                // Both labels are null, so no soft-key text is drawn during the transfer; the
                // immediate repaint puts the progress text on screen before run starts the
                // blocking request.
                setSoftKeys(null, null);
                repaint(); // 立即重绘
                break;
            case 23:
                setSoftKeys("", "");
                break;
            default:
                return;
        }
    }

    //设置左右键的内容。
    private void setSoftKeys(String leftLabel,String rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }


    /**
     * Each tick does any pending transfer, applies scrolling and repaints. State 21 is handled
     * once, because every upload and download path ends in setState(2) or setState(3).
     */
    public final void run() {
            try {
                while (running) {
                    switch (state) {
                        case 21:
                            if(mode==0){
                                // With no payload, the dialog goes straight to failure without
                                // making a request.
                                if(data==null){
                                    message="";
                                    setState(3);
                                    break;
                                }

                                try{
                                    //POST方法发送存档
                                    StringBuffer saveUrl = new StringBuffer();
                                    // The extras are appended verbatim with no separator, so
                                    // callers must include any & and key names in them.
                                    saveUrl.append("gamecode=" + gameCode);
                                    saveUrl.append("&saveid="+saveId);
                                    saveUrl.append((""+firstExtra));
                                    saveUrl.append(""+secondExtra);
                                    Hashtable header=new Hashtable();
                                    header.put("Content-Type","application/x-www-form-urlencoded");
                                    // The parameters travel in the URL, while the save bytes form
                                    // the POST body.
                                    HttpRequest request=new HttpRequest(uploadUrl+saveUrl.toString(),"POST", data,header);
                                    HttpResponse response = HttpRequest.execute(request, requestOption,"");

                                    result =new String(response.getBody());

                                    // Any occurrence of true in the body counts as success, e.g. a
                                    // body of ok:true.
                                    if(result.indexOf("true")>=0){
                                        message="";//上传成功

                                        setState(2);
                                    }else{//上传失败
                                        message=""+result;

                                        setState(3);
                                    }
                                }catch(Exception ex){
                                    setState(3);
                                }
                            }else if(mode==1){
                                download();
                            }
                            break;
                    }
                    // Scrolling only applies when the wrapped text is taller than the clip area.
                    // Example: height 320 and font height 20 give an area of 287; 20 lines take
                    // 400 px, so pressing down clamps offset at 287 - 400 = -113.
                    if (lines != null) {
                        int scrollAreaHeight = height - font.getHeight() - 13;
                        int messageHeight = lines.length * font.getHeight();
                        if (messageHeight > scrollAreaHeight) {
                            if (pressedKey == 4) { // DOWN
                                offset -= 7;
                                if (offset+messageHeight < scrollAreaHeight)
                                    offset = scrollAreaHeight-messageHeight;
                            } else if (pressedKey == 3) { // UP
                                offset += 7;
                                if (offset > 0)
                                    offset = 0;
                            }
                        }
                    }
                    repaint();
                    sleep(100L);
                }
            } catch (Exception ex) {
                ex.printStackTrace(); }
            finished = true;
	}

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The labels set by state 23 are both empty; the entry points prepend the caller's text to
     * this question afterwards.
     */
    private void showConfirm(){
      if(mode==0){
        message="是否上传存档？";
      }else if(mode==1){
        message="是否下载存档？";
      }
      setState(23); 
    }

    /**
     * The host canvas must forward its key events here. Soft keys are matched by raw code and
     * everything else by game action; other game actions leave pressedKey unchanged.
     */
    public final void keyPressed(int keyCode)
    {
        if (keyCode == 0) {
            return;
        }
        if (keyCode == leftKey) {
            onSoftKey(leftLabel);
            return;
        }
        // The right soft key always goes to cancel, whatever its label.
        if (keyCode == rightKey) {
            cancel();
            return;
        }

        switch (canvas.getGameAction(keyCode)) {
		case Canvas.UP:
			pressedKey = 3;
			return;
		case Canvas.LEFT:
			pressedKey = 5;
			return;
		case Canvas.RIGHT:
			pressedKey = 6;
			return;
		case Canvas.DOWN:
			pressedKey = 4;
			return;
	}
    }



    public static void releaseKeys() {
        pressedKey = 0;
    }

    /**
     * For an empty label, state 2 records success and closes and state 23 starts the transfer;
     * other states ignore it. A non-empty label only prints.
     */
    public final void onSoftKey(String label)
    {   
        System.out.println(label+" pressed");
        
        if (("".equals(label))) {
            switch (state) {
                case 2:
                    succeeded = true;
                    close();
                    break;
                case 5:
                    return;
                case 23:
                    setState(21);
                    break;
                default:
                    return;
	        }
            return;
        }
        if (("".equals(label))) {
            switch (state) {
                case 3:
                case 5:
                    succeeded = false;
                    close();
                    break;
                default:
                	return;
            }
            return;
        }
        if (("".equals(label)))
        {
            cancel();
        }else if (("".equals(label)))
        {
            cancel();
        }
    }

    /**
     * Closes with failure from the failure or confirm state; it is ignored during a transfer and
     * after success, so a success must be acknowledged with the left key.
     */
    private void cancel()
    {
        switch (state) {
        case 3:
            succeeded = false;
            close();
            break;
            case 23:
                succeeded = false;
                close();
                break;
        }
    }

    /**
     * Must run before showConfirm, and the message must be set after both. state keeps its
     * previous value until showConfirm, which run ignores, because it only acts on 21.
     */
    private void prepare(String gameCode,int mode, String saveId, String firstExtra, String secondExtra, boolean requestOption,byte[] saveData)
    {
        finished = false;
        succeeded = false;
        this.running = true;
        this.mode=mode;
        this.saveId = saveId;

        this.gameCode = gameCode;
        this.firstExtra = firstExtra;
        this.secondExtra = secondExtra;
        this.requestOption = requestOption;
        this.data = saveData;
        this.result=null;

        new Thread(this).start();
    }

    /**
     * Must be called before the first paint, because paint uses the static font and size without
     * checking them; the two key-code arguments are not used.
     */
    public static void init(int leftKeyCode,int rightKeyCode,int screenWidth,int screenHeight,Font textFont)
    {   
        // 左右软键固定为 -6 和 -7
        leftKey = -6;
        rightKey = -7;
        width=screenWidth;
        height=screenHeight;
        font=textFont;
    }

    /**
     * serviceRepaints blocks until the pending paint has finished, so the screen is current when
     * this returns.
     */
    private static void repaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void paint(Graphics graphics)
    {
        // A reference comparison: the text is re-wrapped only when message is assigned a different
        // String object.
        if (lastMessage!=message) {
            lastMessage = message;

            //计算message显示在屏幕上占了多少行
            String[] wrapped = null;
            int maxWidth = width - 15;

            if ((message!= null) && (font!= null)) {
                StringBuffer stringBuffer = new StringBuffer(message);
                int length = 0;
                char[] chars = message.toCharArray();
                int newlineCnt = 0;

                //找出lines，实现自动换行
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == '\n') {
                        length = 0;
                        continue;
                    }
                    // Example: with maxWidth 225 and 12 px characters, 18 characters fit (216 px);
                    // the 19th reaches 228, so a break goes before it and the count restarts at
                    // 12.
                    length += font.charWidth(chars[i]);
                    if (length > maxWidth) {
                        //insert new line before the current char
                        stringBuffer.insert(i + newlineCnt, '\n');
                        newlineCnt++;
                        length = font.charWidth(chars[i]);
                    }
                }

                //append '\n' to the end
                stringBuffer.append('\n');

                wrapped = splitLines(stringBuffer.toString(),'\n');
            }

            lines = wrapped;
        }



        //绘制屏幕
        int fontHeight = font.getHeight();

        graphics.setFont(font);//逻辑字体
        // 填充屏幕
        graphics.setColor(0x3B5D97);
        graphics.fillRect(0, 0, width, height);

        // 边框
        graphics.setColor(0x4477C4);
        graphics.drawRect(1, 1, width - 3, height - 3);
        graphics.drawLine(1, height - fontHeight - 7, width - 2, height - fontHeight - 7);
        graphics.drawLine(1, height - fontHeight - 5, width - 2, height - fontHeight - 5);

        graphics.setColor(0x0);
        graphics.drawLine(1, height - fontHeight - 6, width - 2, height - fontHeight - 6);
        graphics.drawRect(0, 0, width - 1, height - 1);

        //绘制中间显示文字区域
        graphics.setColor(0xFFFFFF);
        int cx = 6;
        int cy =0;

        // Text starts 16 px below the top, shifted up by the scroll offset.
        cy += offset+6+10;
        // The clip height matches the scroll area used in run, so scrolled lines never draw over
        // the border or the soft-key bar.
        graphics.setClip(5, 5, width - 10, height - fontHeight - 13);

        for (int j = 0; j < lines.length; j++) {
            // Lines entirely above the clip are skipped, and drawing stops once the next line
            // would start below the text area.
            if (cy<-fontHeight)
            {
                cy += fontHeight;
                continue;
            }
            graphics.drawString(lines[j], cx, cy, Graphics.LEFT | Graphics.TOP);
            cy += fontHeight;
            if (cy > height - fontHeight - 5)
                break;

        }
        graphics.setClip(0, 0, width, height);

        //绘制上下滚动小三角
        graphics.setColor(0x3AEF65);
        // The up arrow shows when the text has been scrolled, and the down arrow when more text
        // lies below the area.
        if (offset < 0)
            drawArrow(graphics, width - 7, 5, width - 10, 10, width - 4, 10);
        if (offset+lines.length*fontHeight > height - fontHeight - 13)
            drawArrow(graphics, width - 7, height - fontHeight - 12, width - 10,
                    height - fontHeight - 17, width - 4, height - fontHeight - 17);

        //绘制下边左右键内容
        graphics.setColor(0x6CCECF);
        if (leftLabel != null)
            graphics.drawString(leftLabel, 5, height - 3, Graphics.BOTTOM | Graphics.LEFT);
        if (rightLabel != null)
            graphics.drawString(rightLabel, width - 5, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
	}

    private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x3, y3, x2, y2);
        g.drawLine(x1, y1, x3, y3);
    }



    // 始终按 '\n' 拆分
    private static String[] splitLines(String str, char split) {
        String str1 = "";
        if ((str == null) || ("".equals(str)))
            return null;
        Vector parts = new Vector();

        int i = 0;
        int j = 0;
        int k = str.length();
        while (i < k) {
            j = str.indexOf('\n', i);
            if (j == -1)
                break;
            if (j == i)
                parts.addElement(str1);
            else {
                parts.addElement(str.substring(i, j));
            }
            i = j + 1;
        }
        if (i < k) {
            parts.addElement(str.substring(i));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    //上传存档 返回true成功
    public static boolean uploadArchive(MIDlet midlet,
                                    Canvas targetCanvas, String message, String gameCode,
                                    int area, String saveId, String firstExtra,
                                    String secondExtra, boolean requestOption, byte[] saveData)
    {
        if (instance == null) {
            instance = new ArchiveDialog(midlet,targetCanvas);
        }

        instance.prepare(gameCode, 0, saveId, firstExtra, secondExtra, requestOption, saveData);
        instance.showConfirm();
        // Must follow showConfirm, which overwrites message; the result shows the caller's text,
        // the extras and then the question.
        instance.message=message+"\n"+""+firstExtra+""+secondExtra+"\n"+instance.message;

        waiting = true;
        while (!instance.finished) {
            sleep(500L);
	    }

        waiting = false;
        return  instance.succeeded;
    }

    //尝试下载存档 返回byte[]则下载成功
    public  static byte[] downloadArchive(MIDlet midlet,
						Canvas targetCanvas,String message,
						 String gameCode,  int area,
						 String saveId,  String firstExtra, String secondExtra,
						     boolean requestOption) {
        if (instance == null) {
            instance = new ArchiveDialog(midlet,targetCanvas);
        }
            //初始化

            instance.prepare(gameCode,1,saveId, firstExtra, secondExtra, requestOption,null);

            instance.showConfirm();
            instance.message=message+"\n"+""+firstExtra+""+secondExtra+"\n"+instance.message;

            waiting = true;
            while (!instance.finished) {
                sleep(500L);
            }
            waiting = false;


        return  instance.data;

    }

    /**
     * Sends an empty POST with the same URL layout as the upload, and moves to success showing the
     * byte count, or to failure.
     */
    private byte[] download(){
        try{
            StringBuffer loadUrl = new StringBuffer();
            loadUrl.append("gamecode=" + gameCode);
            loadUrl.append("&saveid="+saveId);
            loadUrl.append((""+firstExtra));
            loadUrl.append(""+secondExtra);
            Hashtable header=new Hashtable();
            header.put("Content-Type","application/x-www-form-urlencoded");
            HttpRequest request=new HttpRequest(downloadUrl+loadUrl.toString(),"POST", null,header);
            HttpResponse response = HttpRequest.execute(request, requestOption,"");

            data=response.getBody();


        }catch(Exception ex){
            setState(3);
            return null;
        }
        if(data==null){
            setState(3);
            message="";

            return null;
        }
        message="下载存档成功！\n存档大小为"+data.length+""+"";

        setState(2);

        return data;//下载存档
    }


}
