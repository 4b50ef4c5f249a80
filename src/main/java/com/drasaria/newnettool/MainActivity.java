/*
 * Discovers devices on the local network and lists them beside the newest firmware version
 * published for each model, then opens upload, registration or setup screens. On creation it asks
 * DownloadManager for a version list file, and a broadcast receiver parses it into ld once the
 * download completes. A UDP broadcast socket, created on resume, gathers device entries. A
 * background loop then has the main-thread handler copy that socket's item list into itemlist
 * about once a second. The flag isdlvertimeout links these steps: the list loop waits until either
 * the download completes or the dlverto thread gives up after about three seconds.
 */
package com.drasaria.newnettool;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.newnettool.Sock.Livedata;
import com.drasaria.newnettool.Sock.UDP_sock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {

    private Button btn_toSC;
    private UDP_sock udps;
    private ListView lv;

    /**
     * Created in onCreate on the main thread, so its messages run there; this lets background
     * threads ask for list changes without touching the adapter themselves.
     */
    private Handler handler;
    /**
     * Set in onDestroy to end the UpdataList loop.
     */
    private boolean isoutup = false;
    /**
     * Backing list the adapter reads; it is changed only inside handler message 1.
     */
    private ArrayList<HashMap<String, Object>> itemlist;
    private ArrayList<HashMap<String, Object>> itemlist_MKII;

    /**
     * Holds the published firmware version for each device family, plus the flag onResume and
     * onDestroy use to decide whether the socket and threads exist.
     */
    private Livedata ld=new Livedata();

    public ImageBaseAdapter adapter;

    public SimpleAdapter mSimpleAdapter;

    private TextView main_reg;

    private Context mContext;

    private String dlverpath;
    private long downloadId;
    /**
     * True while the version file is still awaited; it is shared by the receiver, dlverto and
     * UpdataList, hence volatile.
     */
    private volatile boolean isdlvertimeout=true;




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main_reg=(TextView)findViewById(R.id.main_reg);
        main_reg.setOnClickListener(new main_reg_act());

        btn_toSC=(Button)findViewById(R.id.button);
        btn_toSC.setOnClickListener(new btn_toSC_act());

        lv = (ListView)findViewById(R.id.listView);
        itemlist=new ArrayList<HashMap<String,Object>>();
        itemlist_MKII=new ArrayList<HashMap<String,Object>>();

        adapter=new ImageBaseAdapter(MainActivity.this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new onitem_act());

        mContext=this;
        // Fixed path the receiver later reads, matching the destination DownloadVer gives the
        // request.
        dlverpath=getExternalFilesDir(null).getAbsolutePath()+"/Ver.txt";


        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered before DownloadVer enqueues, so a completion broadcast cannot arrive before a
        // receiver exists.
        registerReceiver(receiver,filter);

        DownloadVer();

        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Refresh: clears and notifies first, then appends the socket's current
                    // entries and notifies again, so the view never shows a half-merged list.
                    case 1:
                        try {
                            itemlist.clear();
                            adapter.notifyDataSetChanged();
                            itemlist_MKII=udps.getItemlist();
                            itemlist.addAll(itemlist_MKII);
                            adapter.notifyDataSetChanged();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        break;

                    // Stores a device's reported version after cutting everything up to and
                    // including the first "V". For "FW V1.2.3" indexOf gives 3, so "1.2.3"
                    // remains; with no "V" indexOf is -1 and the whole string is kept.
                    case 2:
                        String strvdev=ld.getVer_device();
                        System.out.println(strvdev);
                        strvdev = strvdev.substring(strvdev.indexOf("V") + 1, strvdev.length());

                        udps.setItemmap(udps.getStrvip(),udps.getStrvdev(),udps.getStrvmac(),strvdev);

                        // The TCP session is closed once the version has been stored in the item
                        // map.
                        udps.tcpsk.endsock();

                        break;
                }

            }
        };

        // If fine location is not granted, requests it together with coarse location and both
        // Wi-Fi state permissions under request code 1.
        if (ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(MainActivity.this,new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.CHANGE_WIFI_STATE},1);
        }

        // The second check toasts and asks again for the two location permissions in
        // PERMISSIONS_LOCATION when either one is still not granted.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Unable to locate. Please turn on Location Services", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION,1);

        }

    }

    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };



    @Override
    protected void onResume() {

        // The socket and both threads are built only while ld's return flag is unset. Setting it
        // just below keeps later resumes from starting more of them, and the flags are reset so
        // listing resumes after returning from another screen.
        if(!ld.isVer_returnroot())
        {
            // Broadcast address with port 43210; the handler is passed so the socket can post
            // messages 1 and 2.
            udps=new UDP_sock("255.255.255.255",43210,handler);

            new Thread(new UpdataList()).start();

            new Thread(new dlverto()).start();


        }
        ld.setVer_returnroot(true);
        isoutup=false;
        udps.getverisok=false;

        super.onResume();
    }




    @Override
    protected void onDestroy() {

        // With the flag set the refresh loop is stopped, pending refreshes dropped, the socket
        // closed and the whole process ended by System.exit after super.onDestroy.
        if(ld.isVer_returnroot())
        {
            handler.removeMessages(1);
            isoutup=true;
            udps.endsock();
            super.onDestroy();
            System.exit(0);
        }
        else {

            super.onDestroy();
        }



    }

    @Override
    public boolean deleteFile(String fileName)
    {
        File file =new File(fileName);
        if(file.isFile()&&file.exists())
        {
            System.out.println("deleteFile");
            return file.delete();
        }
        System.out.println("deleteFile not");
        return false;
    }


    public void DownloadVer()
    {
        // Clears any earlier copy first so the completed download is the file at dlverpath that
        // the receiver reads.
        deleteFile(dlverpath);
        String strurl="http://www.firmware.example/upload/update_firm/Ver.txt";
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(strurl));

        //设置是否允许通过当前网络(移动流量或者是Wifi)
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE);


        // Hidden notification and absence from the downloads list keep this background fetch
        // invisible to the user.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        request.setVisibleInDownloadsUi(false);

        request.setDestinationInExternalFilesDir(this, null, "/Ver.txt");

        System.out.println(getExternalFilesDir(null).getAbsolutePath()+"/Ver.txt");

        // The download runs asynchronously; completion arrives through receiver.
        downloadId = dm.enqueue(request);

    }

    /**
     * Fallback timer: it sleeps 100 ms per pass and gives up when xtime exceeds 30, that is after
     * 31 sleeps or about 3.1 s. Giving up clears isdlvertimeout so the list starts refreshing even
     * without version data; if the receiver clears the flag first, the loop ends and prints
     * success.
     */
    public class dlverto implements Runnable{

        @Override
        public void run() {
            int xtime=0;
            while (isdlvertimeout){
                if(xtime>30)
                {
                    System.out.println("dlver no");
                    isdlvertimeout=false;
                    return;
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                xtime++;
            }
            System.out.println("dlver ok");
        }
    }


    /**
     * Any completed download triggers parsing; the broadcast's id is read but not compared with
     * downloadId. Clearing isdlvertimeout afterwards ends dlverto and releases UpdataList.
     */
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                // 下载的ID
                long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                getDataFromFile(dlverpath);

                isdlvertimeout=false;
                System.out.println("下载完成了");
            }
        }
    };


    /**
     * Feeds each line of the file to getdlVer; read errors are printed and leave ld with whatever
     * was parsed so far. The finally block closes the reader whether or not parsing failed.
     */
    private void getDataFromFile(String filename) {



        BufferedReader fileReaderFromRaw = null;
        try {
            StringBuilder sb = new StringBuilder();
            File fs = new File(filename);
            InputStream inputStream = new FileInputStream(fs);
            InputStreamReader ir = new InputStreamReader(inputStream);
            fileReaderFromRaw = new BufferedReader(ir);
            int i = 0;
            String line = "";
            while ((line = fileReaderFromRaw.readLine()) != null) {
                sb.append(line);
                getdlVer(line);
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileReaderFromRaw != null) {
                try {
                    fileReaderFromRaw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One line per model: text after the first "V" is the version, and the first matching name in
     * the order AMB, EasyWeather, WeatherStation, WH2650, WH2660 decides which field gets it. For
     * "WH2650 V1.4.7" the result is setVer_wh2650("1.4.7"). Lines matching none are only printed.
     */
    private void getdlVer(String ver)
    {
        String newVer=ver.substring(ver.indexOf("V")+1,ver.length());
        if(ver.contains("AMB"))
        {
            ld.setVer_amb(newVer);
        }else if(ver.contains("EasyWeather"))
        {
            ld.setVer_easyweather(newVer);
        }else if(ver.contains("WeatherStation"))
        {
            ld.setVer_weaterstion(newVer);
        }else if(ver.contains("WH2650"))
        {
            ld.setVer_wh2650(newVer);
        }else if(ver.contains("WH2660"))
        {
            ld.setVer_wh2660(newVer);
        }

        System.out.println(ver);

    }

    /**
     * Uses the same name order as getdlVer to look up the published version, returning "--" when
     * the device name matches no known family.
     */
    private String showupver(String dev)
    {
        String ver="--";

        if(dev.contains("AMB"))
        {
            ver=ld.getVer_amb();
        }else if(dev.contains("EasyWeather"))
        {
            ver=ld.getVer_easyweather();
        }else if(dev.contains("WeatherStation"))
        {
            ver=ld.getVer_weaterstion();
        }else if(dev.contains("WH2650"))
        {
            ver=ld.getVer_wh2650();
        }else if(dev.contains("WH2660"))
        {
            ver=ld.getVer_wh2660();
        }
        return ver;

    }

//=======================================================================================
//=======listview=======================================================================

    class onitem_act implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Reads the row's map by list position, so the keys must be the same ones the adapter
            // shows. Any exception, such as a missing map value, is printed and the click ignored.
            try
            {

                String strdev = (String) itemlist.get(position).get("Device");
                String strip = (String) itemlist.get(position).get("IP");
                String strmac = (String) itemlist.get(position).get("MAC");

                String strnowver = (String) itemlist.get(position).get("Ver");//MCU VER
                String strdlver = showupver(strdev);                        //DOWNLOAD VER

                if (strdev.contains("WH"))   //tcp cls
                {
                    Intent intent = new Intent(MainActivity.this, UploadActivity.class);

                    intent.putExtra("Device", strdev);
                    intent.putExtra("IP", strip);
                    intent.putExtra("MAC", strmac);
                    intent.putExtra("Ver", strnowver);
                    intent.putExtra("DLVer",strdlver);

                    // UDP discovery is paused before leaving for UploadActivity.
                    udps.setNowstop(true);//udp stop

                    MainActivity.this.startActivity(intent);
                } else {

                    Intent intent = new Intent(MainActivity.this, UploadActivity.class);

                    intent.putExtra("Device", strdev);
                    intent.putExtra("IP", strip);
                    intent.putExtra("MAC", strmac);
                    intent.putExtra("Ver", strnowver);
                    intent.putExtra("DLVer",strdlver);
                    udps.setNowstop(true);//udp stop
                    MainActivity.this.startActivity(intent);

                }


                // Runs after startActivity so any open TCP session is closed too.
                udps.tcpsk.endsock();

            }catch (Exception e)
            {
                e.printStackTrace();
            }



        }
    }



    /**
     * Posts refresh message 1, then sleeps a second, for as long as isoutup is false. Until
     * isdlvertimeout clears it loops without posting or sleeping.
     */
    class UpdataList implements Runnable
    {

        @Override
        public void run() {
            while (!isoutup)
            {
                if(!isdlvertimeout){
                    try
                    {
                        handler.sendEmptyMessage(1);
                        Thread.sleep(1000);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    public class ImageBaseAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageBaseAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // Row count follows itemlist, which changes only on the main thread in message 1.
            return itemlist.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are inflated once and their five TextViews cached in a ViewHolder tag, so
            // recycled views skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.item_device_list, null);

                holder.Device = (TextView)convertView.findViewById(R.id.tv_ssid);
                holder.MAC = (TextView)convertView.findViewById(R.id.tv_mac);
                holder.IP = (TextView)convertView.findViewById(R.id.tv_ip);
                holder.Ver = (TextView)convertView.findViewById(R.id.tv_nowver);
                holder.UPVer = (TextView)convertView.findViewById(R.id.tv_upver);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.Device.setText((String)itemlist.get(position).get("Device"));
            holder.MAC.setText("MAC: "+itemlist.get(position).get("MAC"));
            holder.IP.setText("IP: "+itemlist.get(position).get("IP"));
            holder.Ver.setText("Firmware: "+itemlist.get(position).get("Ver"));
            String strnow=(String)itemlist.get(position).get("Ver");
            String strupv=showupver((String)itemlist.get(position).get("Device"));
            // Versions are compared as integers after dropping dots. For a device at "1.0.5" and a
            // published "1.0.6", 105 < 106 shows "Upgrade: 1.0.6". Both values must be all digits
            // once the dots are gone, because Integer.parseInt is applied.
            strnow=strnow.replaceAll("\\.","");
            strupv=strupv.replaceAll("\\.","");



            // "--" on either side means no comparable version, so the upgrade text is left blank.
            if(strnow.contentEquals("--")||strupv.contentEquals("--"))
            {
                holder.UPVer.setText("");
            }else {
                if(Integer.parseInt(strnow)<Integer.parseInt(strupv))
                {
                    holder.UPVer.setText("Upgrade: "+showupver((String)itemlist.get(position).get("Device")));
                }
                else{
                    holder.UPVer.setText("");
                }
            }
            return convertView;
        }
    }

    /**
     * Per-row cache of the views getView fills.
     */
    public final class ViewHolder
    {

        public TextView Device;
        public TextView MAC;
        public TextView IP;
        public TextView Ver;
        public TextView UPVer;

    }


//=======popupmenu=======================================================================

    class main_reg_act implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            PopupMenu popup = new PopupMenu(MainActivity.this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.reg_item, popup.getMenu());
            popup.setOnMenuItemClickListener(new pop_act());
            popup.show();
        }
    }

    class pop_act implements PopupMenu.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.op_Reg:
                    Intent tosc=new Intent(MainActivity.this, RegActivity.class);
                    MainActivity.this.startActivity(tosc);
                    return true;
                default:
                    return false;
            }
        }
    }



    class btn_toSC_act implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Discovery is paused before opening SmartConfigActivity, as on a list click.
            udps.setNowstop(true);
            Intent tosc=new Intent(MainActivity.this, SmartConfigActivity.class);
            MainActivity.this.startActivity(tosc);
        }
    }




}
