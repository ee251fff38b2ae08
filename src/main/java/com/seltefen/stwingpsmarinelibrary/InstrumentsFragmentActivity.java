/*
 * Shows a swipeable pager of instrument status pages and refreshes the visible page once per
 * second from a bound StService. Binding starts in onCreate or onStart. When the connection
 * arrives, a one-second fixed-rate Timer starts, and its RefreshTask posts message code 2 to a
 * Handler. The handler looks up the current page's fragment through the pager adapter and calls
 * update(service) on it. onStop unbinds and cancels the timer, so updates resume only after a
 * later bind delivers a new connection. The pager shows one page, or two when the stored
 * activation code matches one of two accepted values.
 */
package com.seltefen.stwingpsmarinelibrary;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.fragment.BaseFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.seltefen.services.StService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.actcode.ActCodeStore;
import app.actcode.DeviceId;
import chartupdate.IntegerIds;
import app.chartupdate.LayoutIds;
import app.chartupdate.ViewIds;
import app.core.AngleFormatter;
import app.display.MainStatusFragment;
import app.display.SecondaryStatusFragment;
import app.display.ServiceListener;
import app.settings.SettingsStore;


public class InstrumentsFragmentActivity extends FragmentActivity {
  private ViewPager pager;
  private InstrumentsPagerAdapter pagerAdapter;

  private TextView valueTextC;
  private TextView valueTextD;
  private TextView valueTextE;
  private TextView valueTextF;
  private TextView valueTextG;
  private TextView valueTextH;
  private TextView valueTextI;
  private TextView valueTextJ;
  private TextView valueTextK;
  private TextView valueTextL;
  private TextView valueTextM;

  private TextView valueTextN;
  private TextView valueTextO;
  private TextView valueTextP;
  private TextView valueTextQ;
  private TextView valueTextR;

  private TextView labelTextQ;
  private TextView labelTextR;
  private TextView labelTextS;
  private TextView labelTextT;
  private TextView labelTextU;
  private TextView labelTextV;


  /**
   * Read once in onCreate from the preferences int "positionFormat", falling back to the code of
   * AFDEGMINSEC when the key is absent.
   */
  private AngleFormatter.FormatType positionFormat;
  private Handler messageHandler;
  /**
   * Set to true as soon as the bind is requested, before any connection arrives, so
   * unbindStService and RefreshTask both treat a pending bind as bound.
   */
  private boolean bound;
  protected StService service;
  private Timer timer;
  private SharedPreferences preferences;

  private void bindStService() {
    Intent serviceIntent = new Intent(this, StService.class);
    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    bound = true;
  }

  private void unbindStService() {
    if (bound) {
      unbindService(serviceConnection);
      bound = false;
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The cast requires the service to return its LocalBinder, which holds for a bind to a
      // service in the same process.
      StService.LocalBinder binder = (StService.LocalBinder) iBinder;
      service = binder.getService();
      // The timer starts only once a service reference exists; startTimer ignores this call while
      // a previous timer is still alive.
      startTimer(1000);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The timer keeps running, and the handler skips page updates while this is null.
      service = null;
    }
  };

  private void createHandler() {
    messageHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Code 2 is the only message this handler reacts to, and only RefreshTask sends it.
        switch (msg.what) {
          case 2: {
            if (service != null) {
              // The current pager position is turned into a page type, which fragmentAt maps back
              // to a position. For example, position 1 gives type 1, which is found at index 1 and
              // resolves to the fragment tagged for position 1.
              int currentPageType = pagerAdapter.pageTypeAt(pager.getCurrentItem());
              // The page fragments must implement ServiceListener. The result is null until the
              // page has been instantiated and its tag recorded.
              ServiceListener currentPage = (ServiceListener) pagerAdapter.fragmentAt(currentPageType);
              if (currentPage != null) {
                currentPage.update(service);
              }
            }
            break;
          }
        }

        super.handleMessage(msg);
      }
    };
  }

  /**
   * The null check prevents a second timer on reconnect. The first run is immediate (delay 0),
   * then it repeats every ms milliseconds at a fixed rate.
   */
  private void startTimer(int ms) {
    if (timer == null) {
      timer = new Timer();
      RefreshTask task = new RefreshTask();
      timer.scheduleAtFixedRate(task, 0, ms);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(LayoutIds.activity_instruments);

    pager = (ViewPager) findViewById(ViewIds.instruments_pager);
    pagerAdapter = new InstrumentsPagerAdapter(this, getSupportFragmentManager());
    pager.setAdapter(pagerAdapter);

    // The position format is restored from the settings preferences before any page is updated.
    preferences = getSharedPreferences("Seltefen.DKW1800.Settings", 0);
    int code = preferences.getInt("positionFormat", AngleFormatter.FormatType.AFDEGMINSEC.getCode());
    positionFormat = AngleFormatter.FormatType.fromCode(code);

    labelTextQ = (TextView) findViewById(ViewIds.label_text_q);
    valueTextC = (TextView) findViewById(ViewIds.value_text_c);

    labelTextR = (TextView) findViewById(ViewIds.label_text_r);
    valueTextD = (TextView) findViewById(ViewIds.value_text_d);
    valueTextE = (TextView) findViewById(ViewIds.value_text_e);

    valueTextF = (TextView) findViewById(ViewIds.value_text_f);
    valueTextG = (TextView) findViewById(ViewIds.value_text_g);
    valueTextH = (TextView) findViewById(ViewIds.value_text_h);
    valueTextI = (TextView) findViewById(ViewIds.value_text_i);
    valueTextJ = (TextView) findViewById(ViewIds.value_text_j);
    valueTextK = (TextView) findViewById(ViewIds.value_text_k);
    valueTextL = (TextView) findViewById(ViewIds.value_text_l);
    valueTextM = (TextView) findViewById(ViewIds.value_text_m);
    valueTextN = (TextView) findViewById(ViewIds.value_text_n);
    valueTextO = (TextView) findViewById(ViewIds.value_text_o);
    valueTextP = (TextView) findViewById(ViewIds.value_text_p);

    labelTextS = (TextView) findViewById(ViewIds.label_text_s);
    labelTextT = (TextView) findViewById(ViewIds.label_text_t);
    labelTextU = (TextView) findViewById(ViewIds.label_text_u);

    valueTextR = (TextView) findViewById(ViewIds.value_text_r);
    labelTextV = (TextView) findViewById(ViewIds.label_text_v);
    valueTextQ = (TextView) findViewById(ViewIds.value_text_q);

    createHandler();
    bindStService();

    // Keeping the screen on follows the shared settings and applies only to this window.
    if (SettingsStore.getInstance().isPreventSleep()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onCreate has already bound on the first start. After onStop clears the flag, rebinding here
    // leads to a new onServiceConnected, which restarts the timer.
    if (!bound) {
      bindStService();
    }
  }

  @Override
  public void onStop() {
    try {
      // Unbind failures are swallowed so the timer cancellation and super.onStop below still run.
      unbindStService();
    } catch (Exception ex) {
      // Ignore unbind failures
    }
    if (timer != null) {
      timer.cancel();
      // Clearing the field lets startTimer create a fresh timer on the next connection, because a
      // cancelled Timer cannot be scheduled again.
      timer = null;
    }
    super.onStop();
  }

  /**
   * run executes on the Timer's background thread, so it only posts a message and leaves the view
   * work to the handler.
   */
  class RefreshTask extends TimerTask {
    @Override
    public void run() {
      if (bound) {
        Message message = Message.obtain();
        message.what = 2;
        messageHandler.sendMessage(message);
      }
    }
  }

  private class InstrumentsPagerAdapter extends FragmentPagerAdapter {
    private Map<Integer, String> pageTags;
    private Context context;
    private FragmentManager fragmentManager;
    private int pageCount;
    private int[] pageTypes;

    public InstrumentsPagerAdapter(Context context, FragmentManager fragmentManager) {
      super(fragmentManager);
      this.fragmentManager = fragmentManager;
      pageTags = new HashMap<>();
      this.context = context;

      ActCodeStore codeStore = ActCodeStore.getInstance();
      // The code is looked up from the package name, a device id and the product code resource.
      int actCode = codeStore.getActCodeNumber(getPackageName(), DeviceId.getDeviceId2(context), context.getResources().getInteger(IntegerIds.product_code));
      // Only these two exact codes unlock the second page; any other value leaves a single page.
      boolean ready = (actCode == 69633 || actCode == 102403);
      pageCount = ready ? 2 : 1;

      pageTypes = new int[pageCount];
      // Page types equal their positions and are sorted ascending, which fragmentAt's binary
      // search relies on.
      pageTypes[0] = 0;
      if (pageCount > 1) {
        pageTypes[1] = 1;
      }
    }

    @Override
    public int getCount() {
      return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Object object = super.instantiateItem(container, position);
      if (object instanceof BaseFragment) {
        String tag = ((BaseFragment) object).getTag();
        pageTags.put(position, tag);
      }

      return object;
    }

    @Override
    public BaseFragment getItem(int i) {
      BaseFragment pageFragment;
      // Type 0 builds the main status page, and every other type builds the secondary page.
      if (pageTypes[i] == 0) {
        pageFragment = BaseFragment.instantiate(context, MainStatusFragment.class.getName(), null);
      } else {
        pageFragment = BaseFragment.instantiate(context, SecondaryStatusFragment.class.getName(), null);
      }
      return pageFragment;
    }

    public BaseFragment fragmentAt(int pos) {
      // If pos is not among the page types, binarySearch returns a negative index. No tag is
      // stored under a negative index, so null is returned.
      int index = Arrays.binarySearch(pageTypes, pos);
      String tag = pageTags.get(index);
      if (tag == null) {
        return null;
      }

      BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(tag);
      return fragment;
    }

    public int pageTypeAt(int pos) {
      return pageTypes[pos];
    }
  }
}
