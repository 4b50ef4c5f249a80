/*
 * Lets the user choose a weather upload service, enter its ID and password or an upload interval,
 * and send the choice to a weather station over TCP; it can also serve a firmware image to the
 * station. onCreate reads the Device and IP extras, picks a mode from substrings of the device
 * name, fills the spinners and creates the sockets. The save button runs writeServer, which builds
 * a framed command and sends it. The Upgrade menu item starts three threads at once: a TCP server
 * on port 7000, a watchdog, and writeCMD. Each accepted connection gets a receiver thread that
 * streams the image in 1024-byte blocks, replying to keywords from the peer. The receiver and
 * watchdog share the stream fields and the tick counter.
 */
package com.drasaria.newnettool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.newnettool.Sock.DataToString;
import com.drasaria.newnettool.Sock.Livedata;
import com.drasaria.newnettool.Sock.TCP_sock;
import com.drasaria.newnettool.Sock.UDP_sock;
import com.drasaria.newnettool.Sock.Upload;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadActivity extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener{
    View up_view,up_view1;
    private View up_idpswview,up_ambview;
    private TextView tvTitle;
    private EditText etStationNum;
    private EditText etId;
    private EditText etPassword;
    private Button btnSave;
    private Button btnCancel;
    private Spinner spinner,amb_spinner;
    private View stationNumView;

    private TextView up_back;
    private TextView up_muen;
    private TextView up_dev;
    private TextView up_ver;
    private ProgressBar up_progressBar;
    /**
     * Feeds the main spinner, so its order is the spinner order: AmbientWeather.net comes first
     * only when the device name contains "AMB", then Wunderground and Weathercloud.
     */
    private List<String> serverList = new ArrayList<String>();
    /**
     * Positions 0 to 4 hold intervals 1 to 5 and position 5 holds "No Upload"; writeServer and
     * onItemSelected rely on this position-to-value mapping.
     */
    private List<String> ambinterval = new ArrayList<String>();
    private String id = "";
    private String password = "";
    private String stationNum = "";

    private ProgressDialog progressDialog;
    private int nFilesize=0;
    private Livedata ld = new Livedata();
    private Upload gup;

    public static final String WUNDERGROUND = "Wunderground";
    public static final String WEATHERBUG = "Weatherbug";
    public static final String WEATHERCLOUD = "Weathercloud";
    public static final String AMBWEATHER = "AmbientWeather.net";

    private TCP_sock tcpsk;
    private UDP_sock udps;
    private String strip;
    private String strdev;

    private Handler handler;

    //Server
    private ServerSocket mServerSocket;
    /**
     * Replaced by CreateServer on each accepted connection and read or written by the receiver
     * thread, so a second connection redirects the stream that the earlier receiver uses.
     */
    private DataInputStream in = null;
    private DataOutputStream out = null;
    /**
     * One receive buffer; each read overwrites it, and only the first l bytes of it are turned
     * into text.
     */
    private byte[] content = new byte[1024];
    private byte[] UpdateFilebuffer;
    private String UpdateFilename = "";
    private Socket client;
    /**
     * Taken from the Wi-Fi connection once in onCreate and packed into the upgrade command by
     * writeCMD.
     */
    private int ipAddress = 0;
    /**
     * Set by the receiver when a transfer finishes, which ends the watchdog loop.
     */
    private boolean isoutTimeout = false;
    /**
     * Half-second ticks counted by the watchdog and zeroed by the receiver after every read, so
     * the timeout only fires when the peer is silent.
     */
    private int nTimeout_mk2 = 0;
    private int nuptype = 0;                    //0:mk1、mk2 1:fw212 2:AmbientWeather
    private boolean isserverok = false;

    private DataToString ds = new DataToString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        spinner = (Spinner) findViewById(R.id.spinner);
        etId = (EditText) findViewById(R.id.et_id);
        etPassword = (EditText) findViewById(R.id.et_password);
        stationNumView = findViewById(R.id.ll_station_num);
        etStationNum = (EditText) findViewById(R.id.et_station_num);
        up_dev = (TextView) findViewById(R.id.up_dev);
        up_ver = (TextView) findViewById(R.id.up_ver);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        amb_spinner = (Spinner) findViewById(R.id.amb_spinner);
        up_idpswview = findViewById(R.id.up_idpswview);
        up_ambview = findViewById(R.id.up_ambview);
        up_view = findViewById(R.id.up_view);
        up_view1 = findViewById(R.id.up_view1);
        up_progressBar = (ProgressBar) findViewById(R.id.up_progressBar);
        up_back = (TextView) findViewById(R.id.up_back);
        up_back.setOnClickListener(this);
        up_muen = (TextView) findViewById(R.id.up_muen);
        up_muen.setOnClickListener(this);
        gup = new Upload();

        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        spinner.setOnItemSelectedListener(this);

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipAddress = wifiInfo.getIpAddress();

        progressDialog = new ProgressDialog(UploadActivity.this);
        progressDialog.setTitle("Updating...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressNumberFormat("%d / %d ");

        // Created on the main thread, so handleMessage runs there and may touch the views. Message
        // 20 is posted by the receiver thread when it reads "end".
        handler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A device name containing "WH" only clears the name field and breaks early,
                    // leaving the progress bar and the hidden panels as they are.
                    case 1://mk1
                        if(strdev.contains("WH")){
                            up_dev.setText("");
                            break;
                        }else{
                            up_dev.setText(strdev);
                        }
                        up_progressBar.setVisibility(View.GONE);
                        up_view.setVisibility(View.VISIBLE);
                        up_view1.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        up_dev.setText(strdev);
                        up_progressBar.setVisibility(View.GONE);
                        up_view.setVisibility(View.VISIBLE);
                        up_view1.setVisibility(View.VISIBLE);
                        String str0 = ld.getVer_device();
                        String strver = str0.replaceAll("\\.", "");
                        int npos = strver.indexOf("V") + 1;
                        strver = strver.substring(npos, strver.length());
                        // A version of "--" is replaced by a default for types 0 and 1; for type 2
                        // the "--" stays on screen.
                        if ("--".equals(str0)) {
                            up_ver.setText(str0);
                            if (nuptype == 0)
                                up_ver.setText("V2.0.0");
                            else if (nuptype == 1)
                                up_ver.setText("V1.0.0");
                        } else {
                            // Keeps the text from the first "V" to the end, so anything before
                            // that letter is dropped.
                            int npos1 = str0.indexOf("V");
                            String str1 = str0.substring(npos1, str0.length());
                            up_ver.setText(str1);
                        }
                        spinner.setSelection(0);
                        etId.setText(gup.getLu_id1());
                        etPassword.setText(gup.getLu_psw1());
                        etStationNum.setText("");
                        break;
                    case 20://Server
                        Toast.makeText(UploadActivity.this,"Success", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        Intent intent = getIntent();
        strdev = intent.getStringExtra("Device");
        System.out.println(strdev);
        // In "WH" mode no UDP socket is created and no read loop is started, which is why
        // BackRoot's and onBackPressed's UDP calls are guarded by the same test in onBackPressed.
        if(strdev.contains("WH")){		//wh23
            strip="0.0.0.0";
            etId.setText(gup.getLu_id1());
            etPassword.setText(gup.getLu_psw1());
            etStationNum.setText("");
            stationNumView.setVisibility(View.GONE);
            tcpsk = new TCP_sock(strip,45000,handler);
        }else{								//Mk1/AMB/WH211/212
            // The form stays hidden behind the progress bar until handler message 1 or 2 makes it
            // visible.
            up_progressBar.setVisibility(View.VISIBLE);
            up_view.setVisibility(View.GONE);
            up_view1.setVisibility(View.GONE);
            nuptype=0;
            // "AMB" is tested before "WeatherStation", so a name containing both gets type 2.
            if(strdev.contains("AMB")){			//AMB
                serverList.add(AMBWEATHER);
                gup.setLu_isambver(true);
                nuptype=2;
            }else if(strdev.contains("WeatherStation") ){	//WS211&212
                nuptype=1;
            }
            // The IP extra arrives with an "IP:" prefix, which is removed before it is used as the
            // TCP address.
            strip = intent.getStringExtra("IP");
            strip = strip.replace("IP:", "");
            tcpsk = new TCP_sock(strip,45000,handler);
            udps = new UDP_sock("255.255.255.255",43210,handler);
            tcpsk.setIsupmk_ii(true);
            tcpsk.Start_readdata();

            ambinterval.add("1");
            ambinterval.add("2");
            ambinterval.add("3");
            ambinterval.add("4");
            ambinterval.add("5");
            ambinterval.add("No Upload");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item,ambinterval
            );
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            amb_spinner.setAdapter(dataAdapter1);
        }
        // Appended after any AmbientWeather entry, so without "AMB" Wunderground sits at position
        // 0.
        serverList.add(WUNDERGROUND);
        serverList.add(WEATHERCLOUD);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,serverList
        );
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_back:
                onBackPressed();
                break;
            case R.id.up_muen:
                //1.首先，需要一个PopupMenu对象，初始化必须传递上下文以及所依附的View
                PopupMenu popup = new PopupMenu(UploadActivity.this,v);
                //2.通过MenuInflater对象来加载按钮菜单布局
                popup.getMenuInflater().inflate(R.menu.up_item, popup.getMenu());
                //3.然后，就是对按钮的点击事件进行监听了
                popup.setOnMenuItemClickListener(new pop_act());
                popup.show();
                break;
            case R.id.btn_save:
                // The field texts are copied on the UI thread before the worker thread starts, so
                // writeServer reads these fields rather than the views.
                id = etId.getText().toString();
                password = etPassword.getText().toString();
                stationNum = etStationNum.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeServer();
                    }
                }).start();
                // Shown as soon as the thread starts, before and whatever the outcome of the send.
                Toast.makeText(UploadActivity.this,"Success", Toast.LENGTH_SHORT).show();
                break;
            case R.id.btn_cancel:
                onBackPressed();
                break;
        }
    }
    private void prodialog(int l){
        progressDialog.setMax(l);
    }
    /**
     * Closes the TCP socket, clears the UDP flag and the version and ambient flags, then returns
     * to MainActivity. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
     * MainActivity instead of stacking a new one on top.
     */
    private void BackRoot(){
        if(tcpsk.getIstcpworking()) {
            tcpsk.setIstcpworking(true);
            tcpsk.endobject();
        }
        tcpsk.endsock();
        udps.setNowstop(false);
        ld.setVer_returnroot(false);
        gup.setLu_isambver(false);
        Intent toscan = new Intent(UploadActivity.this,MainActivity.class);
        toscan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toscan);
    }
    /**
     * Chooses one of six raw images: the requested name selects the user1 or user2 set, and
     * nuptype 1, 0 or any other value selects the variant. If opening or reading throws, the
     * exception is printed and the size read so far is returned, 0 when opening failed. A size of
     * 0 makes the receiver announce an empty image and send no blocks.
     */
    private int readUpdateFile(){
        int nlen=0;
        try {
            InputStream in_s;
            if(UpdateFilename.equals("user1.bin")){
                System.out.println("user1_upload");
                if(nuptype==1){
                    in_s = getResources().openRawResource(R.raw.user1_ws_212);
                }
                else if(nuptype==0){
                    in_s = getResources().openRawResource(R.raw.user1_29_112);
                }else{
                    in_s = getResources().openRawResource(R.raw.user1_amb_300);
                }
            }
            else{
                System.out.println("user2_upload");
                if(nuptype==1){
                    in_s = getResources().openRawResource(R.raw.user2_ws_212);
                }
                else if(nuptype==0){
                    in_s = getResources().openRawResource(R.raw.user2_29_112);
                }else{
                    in_s = getResources().openRawResource(R.raw.user2_amb_300);
                }
            }
            // The size comes from available() and the whole image goes into one buffer that the
            // receiver copies blocks from.
            nlen = in_s.available();
            UpdateFilebuffer =  new byte[nlen];
            in_s.read(UpdateFilebuffer);
            in_s.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return nlen;
    }

    /**
     * Binds port 7000 and loops on accept; the loop ends only by an exception, for example when
     * CloseConn closes the server socket, which clears isserverok.
     */
    public class CreateServer implements Runnable {
        @Override
        public void run() {
            try{
                mServerSocket = new ServerSocket(7000);
                System.out.println("CreateServer start...");
                isserverok = true;
                client = null;
                while (true) {
                    // Each accepted client replaces the shared client and stream fields before its
                    // receiver thread starts.
                    client = mServerSocket.accept();
                    out = new DataOutputStream(client.getOutputStream());
                    in = new DataInputStream(client.getInputStream());
                    System.out.println("mServerSocket.accept()...");
                    new Thread(new Server_recv_mk2()).start();
                }
            }catch (Exception e) {
                isserverok = false;
                System.out.println("CreateServer end...");
                e.printStackTrace();
            }
        }
    }

    /**
     * All four closes share one try, so a failure on one skips the ones after it.
     */
    private void CloseConn(){
        try {
            out.close();
            in.close();
            client.close();
            mServerSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Answers the peer by keywords found anywhere in each read. "user" loads an image and replies
     * with its size, "start" sends the first block, "continue" sends the next block or the tail,
     * and "end" or a closed connection stops. One read can match several keywords, and they are
     * handled in this order. After the loop it dismisses the dialog, stops the watchdog, closes
     * the connection and returns to MainActivity.
     */
    public class Server_recv_mk2  implements Runnable{
        @Override
        public void run() {
            try {
                byte[] cmd = new byte[1024];
                int fileL = 0;
                nFilesize=0;
                while (true) {
                    int l = 0;
                    try {
                        l = in.read(content);
                        System.out.println("Server_recv...");
                    } catch (Exception e) {
                        System.out.println("Server_recv error...");
                        e.printStackTrace();
                        l = -1;     // a reset or closed connection ends the loop as a -1 read does
                    }
                    // Any read, even a failed one, counts as activity for the watchdog.
                    nTimeout_mk2 = 0;	//重置
                    // a closed connection reads -1, which must still reach the check below
                    String sstr = new String(Arrays.copyOf(content, Math.max(l, 0)));
                    System.out.println(sstr);
                    // Text containing "user1" selects user1.bin; any other text containing "user"
                    // selects user2.bin.
                    if (sstr.contains("user")){
                        if(sstr.contains("user1"))
                            UpdateFilename="user1.bin";
                        else
                            UpdateFilename="user2.bin";
                        nFilesize = readUpdateFile();
                        // The size goes out as four bytes, lowest first. For example 70000 is
                        // 0x00011170, sent as 0x70, 0x11, 0x01, 0x00.
                        cmd[0] = (byte)nFilesize;
                        cmd[1] = (byte)(nFilesize>>8);
                        cmd[2] = (byte)(nFilesize>>16);
                        cmd[3] = (byte)(nFilesize>>24);
                        out.write(cmd,0,4);
                        progressDialog.setMax(nFilesize);
                    }
                    if (sstr.contains("start") && UpdateFilebuffer != null && fileL < nFilesize){
                        // copyOfRange pads with zeros past the end of the buffer, so an image
                        // shorter than 1024 bytes still goes out as a full 1024-byte block.
                        cmd = Arrays.copyOfRange(UpdateFilebuffer, fileL, fileL+1024);
                        out.write(cmd,0,1024);
                        fileL += 1024;
                        progressDialog.setProgress(fileL);
                    }
                    if (sstr.contains("continue") && UpdateFilebuffer != null && fileL < nFilesize)
                    {
                        // More than 1024 bytes left gets a full block. Exactly 1024 or fewer goes
                        // through the tail branch, so fileL ends equal to nFilesize.
                        if((nFilesize-fileL)>1024){
                            cmd = Arrays.copyOfRange(UpdateFilebuffer, fileL, fileL+1024);
                            out.write(cmd,0,1024);
                            fileL += 1024;
                        }else{
                            System.out.println("send all.");
                            // The end index is nFilesize, so this is the
                            // tail of the image. For example, with nFilesize 2500, two full blocks
                            // leave fileL at 2048, and 452 bytes are sent here.
                            cmd = Arrays.copyOfRange(UpdateFilebuffer, fileL, nFilesize);
                            Server_send(cmd,nFilesize-fileL);
                            fileL += (nFilesize-fileL);
                        }
                        progressDialog.setProgress(fileL);
                    }
                    // Posts the success toast and waits 1.5 seconds before leaving the loop and
                    // closing the connection.
                    if (sstr.contains("end")){
                        handler.sendEmptyMessage(20);
                        Thread.sleep(1500);
                        break;
                    }
                    // After a closed or failed connection, the keyword tests above have already seen an
                    // empty string. This check then ends the loop before the common shutdown
                    // below.
                    if(l == -1) {
                        CloseConn();
                        break;
                    }
                }
                // Setting isoutTimeout here makes the watchdog exit on its next check instead of
                // closing the connection itself.
                progressDialog.dismiss();
                isoutTimeout = true;
                CloseConn();
                BackRoot();
                System.out.println("Server_recv_mk2 end...");
            }catch (Exception e) {
                System.out.println("Server_recv_mk2 end...");
                e.printStackTrace();
            }
        }
    }
    /**
     * Counts half-second ticks until isoutTimeout is set. Once the count passes 240 ticks without
     * a reset by the receiver, about 120 seconds, it closes the connection and the dialog and
     * returns.
     */
    public class ServerTimeout_mk2 implements Runnable{
        @Override
        public void run() {
            nTimeout_mk2 =0;
            while(!isoutTimeout){
                if(nTimeout_mk2 <= 240){//120s
                    nTimeout_mk2++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    CloseConn();
                    progressDialog.dismiss();
                    System.out.println("isoutTimeout end...");
                    return;
                }
            }
            System.out.println("isoutTimeout end...");
        }
    }
    /**
     * Handles the popup menu: one item opens the Wunderground dashboard for the stored ID, the
     * other starts a firmware upgrade.
     */
    class pop_act implements PopupMenu.OnMenuItemClickListener{
        //2.PopupMenu.OnMenuItemClickListener事件重写
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean bool = false;
            switch (item.getItemId()) {
                case R.id.up_WuData:
                    String strupweb = "https://www.wunderground.com/personal-weather-station/dashboard?ID=";
                    String sssid = gup.getLu_id1();
                    // Only the ID saved by a Wunderground send is used; an empty one shows a toast
                    // and leaves the item unconsumed.
                    if(sssid.length()>0){
                        Uri uri = Uri.parse(strupweb+sssid);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                        bool = true;
                    }else{
                        Toast.makeText(UploadActivity.this,"Wunderground PWS ID is Empty.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.up_upgrade:
                    // The server, watchdog and command threads start together with no ordering
                    // between them, so the server may still be binding when the command is sent.
                    progressDialog.show();
                    new Thread(new CreateServer()).start();
                    new Thread(new ServerTimeout_mk2()).start();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            writeCMD();
                        }
                    }).start();
                    bool = true;
                    break;
                default:
                    break;
            }
            return bool;
        }
    }
    public void Server_send(byte[] strstr, int len){
        try {
            out.write(strstr, 0, len);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds an 11-byte frame: two 0xFF bytes, the command byte, a length byte of 9 (frame length
     * minus two), the four address bytes, two fixed bytes, and a final byte from ds.checksum over
     * the first ten bytes.
     */
    public void writeCMD() {
        byte[] data;
        int len = 11;
        data = new byte[len];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFF;
        data[2] = (byte)'C';
        data[3] = (byte)9;
        // The address integer is split lowest byte first, one byte per slot from data[4] to
        // data[7].
        data[4] = (byte)(ipAddress & 0xFF);
        data[5] = (byte)(ipAddress >> 8 & 0xFF);
        data[6] = (byte)(ipAddress >> 16 & 0xFF);
        data[7] = (byte)(ipAddress >> 24 & 0xFF);
        data[8] = (byte)0x1B;
        data[9] = (byte)0x58;
        data[10] = (byte) ds.checksum(data,10);
        tcpsk.tcp_send(data, len);
    }
    /**
     * Builds one frame for the service chosen in the spinner: FF FF, a command byte, a length byte
     * equal to the frame length minus two, the payload, and a checksum last. For ID and password
     * services each string is sent as a length byte followed by its bytes, and the values are
     * stored in gup. Lengths are byte counts from the platform charset and are stored in one byte
     * each.
     */
    public void writeServer() {
        byte[] data;
        String server = String.valueOf(spinner.getSelectedItem());
        int nlen = 0;
        int idLen = id.getBytes().length;
        int pwdLen=password.getBytes().length;
        int stationNumLen=stationNum.getBytes().length;
        int bflag = 1;//auto
        // Turns the spinner position into the interval value: positions 0 to 4 give 1 to 5, and
        // position 5 ("No Upload") gives 0.
        int ambinterval = amb_spinner.getSelectedItemPosition();
        if(ambinterval==5){
            ambinterval=0;
        }else{
            ambinterval = ambinterval + 1;
        }
        if(server.equals(WEATHERBUG)){
            //command: FF FF cmd len idlen id pwdlen pwd stlen stnum auto checksum
            nlen = stationNumLen + idLen + pwdLen + 3 + 6;
            data = new byte[nlen];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xFF;
            data[2] = (byte)'#';
            data[3] = (byte)(nlen-2);
            data[4] = (byte)idLen;				//id len
            System.arraycopy(id.getBytes(), 0, data, 5, idLen);//id
            data[5+idLen] = (byte)pwdLen;  //pswdlen
            System.arraycopy(password.getBytes(), 0, data, 5+idLen+1, pwdLen);//pswd
            data[5+idLen+1+pwdLen] = (byte)stationNumLen;
            System.arraycopy(stationNum.getBytes(), 0, data, 5+idLen+2+pwdLen, stationNumLen);//stnum
            data[5+idLen+2+pwdLen+stationNumLen] = (byte)bflag;
            data[nlen-1] = (byte) checksum(data,nlen-1);
            tcpsk.tcp_send(data, nlen);
            gup.setLu_id3(id);
            gup.setLu_psw3(password);
            gup.setLu_sanum(stationNum);
            gup.setLu_auto3((byte)bflag);
        }else if(server.equals(WUNDERGROUND)){
            //command: FF FF cmd len idlen id pwdlen pwd auto checksum
            nlen =  idLen + pwdLen + 2 + 6;
            data = new byte[nlen];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xFF;
            data[2] = (byte)'!';
            data[3] = (byte)(nlen-2);
            data[4] = (byte)idLen;			    //id len
            System.arraycopy(id.getBytes(), 0, data, 5, idLen);		//id
            data[5+idLen] = (byte)pwdLen;       //pswdlen
            System.arraycopy(password.getBytes(), 0, data,5+idLen+1, pwdLen);
            data[nlen-2] = (byte)bflag;
            data[nlen-1] = (byte) checksum(data,nlen-1);
            tcpsk.tcp_send(data, nlen);
            gup.setLu_id1(id);
            gup.setLu_psw1(password);
            gup.setLu_auto1((byte)bflag);
        }else if(server.equals(WEATHERCLOUD)){
            //command: FF FF cmd len idlen id pwdlen pwd auto checksum
            nlen =  idLen + pwdLen + 2 + 6;
            data = new byte[nlen];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xFF;
            data[2] = (byte)'%';
            data[3] = (byte)(nlen-2);
            data[4] = (byte)idLen;			    //id len
            System.arraycopy(id.getBytes(), 0, data, 5, idLen);		//id
            data[5+idLen] = (byte)pwdLen;       //pswdlen
            System.arraycopy(password.getBytes(), 0, data,5+idLen+1, pwdLen);
            data[nlen-2] = (byte)bflag;
            data[nlen-1] = (byte) checksum(data,nlen-1);
            tcpsk.tcp_send(data, nlen);
            gup.setLu_id2(id);
            gup.setLu_psw2(password);
            gup.setLu_auto2((byte)bflag);
        }
        else{//AmbientWeather
            //command: FF FF cmd len ambinterval checksum
            nlen = 6;
            data = new byte[nlen];
            data[0] = (byte) 0xFF;
            data[1] = (byte) 0xFF;
            data[2] = (byte)'\u001F';
            data[3] = (byte)(nlen-2);
            data[4] = (byte)ambinterval;
            data[nlen-1] = (byte) checksum(data,nlen-1);
            tcpsk.tcp_send(data, nlen);
            gup.setLu_ambinterval(ambinterval);
        }
    }
    /**
     * Adds the bytes from index 2 up to len-1 as unsigned values, so the two 0xFF header bytes are
     * skipped. The sum wraps modulo 256 in a signed byte. The caller casts the result back to a
     * byte, which keeps the same low eight bits.
     */
    int checksum(byte[] buff, int len) {
        int i = 0, nnn = 0;
        byte nsum = 0;
        for (i = 2; i < len; i++) {
            nnn = buff[i] & 0xFF;
            nsum += nnn;
        }
        return nsum;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        clearText();
        String server = String.valueOf(spinner.getSelectedItem());
        if(WEATHERBUG.equals(server)){
            etId.setText(gup.getLu_id3());
            etPassword.setText(gup.getLu_psw3());
            etStationNum.setText(gup.getLu_sanum());
            stationNumView.setVisibility(View.VISIBLE);
            up_muen.setVisibility(View.INVISIBLE);
            up_idpswview.setVisibility(View.VISIBLE);
            up_ambview.setVisibility(View.GONE);
        }else if(WEATHERCLOUD.equals(server)){
            etId.setText(gup.getLu_id2());
            etPassword.setText(gup.getLu_psw2());
            etStationNum.setText("");
            stationNumView.setVisibility(View.GONE);
            up_muen.setVisibility(View.INVISIBLE);
            up_idpswview.setVisibility(View.VISIBLE);
            up_ambview.setVisibility(View.GONE);
        }
        else if(WUNDERGROUND.equals(server)){
            etId.setText(gup.getLu_id1());
            etPassword.setText(gup.getLu_psw1());
            etStationNum.setText("");
            stationNumView.setVisibility(View.GONE);
            up_muen.setVisibility(View.VISIBLE);
            up_idpswview.setVisibility(View.VISIBLE);
            up_ambview.setVisibility(View.GONE);
        }
        else {
            // Reverses writeServer's mapping: a stored 0 selects "No Upload" at position 5, and 1
            // to 5 select positions 0 to 4.
            int abinval = gup.getLu_ambinterval();
            if(abinval == 0){
                amb_spinner.setSelection(5);
            }else{
                // Any value outside 0 to 5 is treated as 5 and selects position 4.
                if(abinval > 5 || abinval < 0){
                    abinval = 5;
                }
                amb_spinner.setSelection(abinval-1);
            }
            stationNumView.setVisibility(View.GONE);
            up_idpswview.setVisibility(View.GONE);
            up_ambview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    void clearText() {
        etId.setText("");
        etPassword.setText("");
        etStationNum.setText("");
    }
    @Override
    public void onBackPressed() {
        // Only the non-"WH" mode creates a UDP socket and starts the TCP read loop, so only that
        // mode closes them here.
        if(!strdev.contains("WH")){
            tcpsk.endsock();
            udps.setNowstop(false);
        }
        gup.setLu_isambver(false);
        super.onBackPressed();
        System.out.println("按下了back键   onBackPressed()");
    }
}
