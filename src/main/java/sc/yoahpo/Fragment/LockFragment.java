/*
 * Shows the locked-screen contact page: a back row, localized back and title labels, and rows that
 * open a chat profile, a messenger page or a mail draft. The lifecycle order matters: onCreate
 * registers on the bus and creates the language helpers, onCreateView binds the views, and
 * onActivityCreated sets the text and wires clicks. A tap on the back row posts a ModelBus event
 * rather than changing screens directly.
 */
package sc.yoahpo.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.bus.BusProvider;
import sc.yoahpo.bus.ModelBus;
import sc.yoahpo.manager.AllCommand;
import sc.yoahpo.model.KeyLang;

public class LockFragment extends Fragment implements View.OnClickListener {

    private LinearLayout lnAreaBackLock, lnLinkLine, lnLinkWeChat, lnLinkEmail;
    private TextView tvBackLock, tvTitleLock;

    private AllCommand allCommand;
    private KeyLang keyLang;

    public LockFragment(){}

    public static LockFragment newInstance() {
        LockFragment fragment = new LockFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is paired with the unregister call in onDestroy, so the bus holds this fragment
        // only between creation and destruction.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The text and the listeners need the fields that initView assigns in onCreateView, which
        // runs before this callback.
        onSetTextToView();
        setOnClickToView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Reference equality picks the row, because only the four bound rows have this fragment as
        // their listener.
        if(v == lnAreaBackLock){
            ModelBus modelBus = new ModelBus();
            modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
            modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
            // The event carries the settings-menu page key and its name; this fragment stays in
            // place unless something acting on the event replaces it.
            BusProvider.getInstance().post(modelBus);
        }else if(v == lnLinkLine){
            // startActivity throws when no app resolves the intent, so catching the exception
            // keeps a missing app from ending the activity.
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://line.me/ti/p/~@examplecontact")));
            }catch (Exception e){
                onShowLogCat("Error", "open link line " + e.getMessage());
            }
        }else if(v == lnLinkWeChat){
            try{
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wechat.com/")));
            }catch (Exception e){
                onShowLogCat("Error", "open link wechat " + e.getMessage());
            }
        }else if(v == lnLinkEmail){
            try{
                // SENDTO with a mailto URI opens a compose screen in a mail app, with no subject
                // or body filled in.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@contact.example?subject=&body=")));
            }catch (Exception e){
                onShowLogCat("Error", "send msg to email " + e.getMessage());
            }
        }
    }

    private void setOnClickToView(){
        lnAreaBackLock.setOnClickListener(this);
        lnLinkLine.setOnClickListener(this);
        lnLinkWeChat.setOnClickListener(this);
        lnLinkEmail.setOnClickListener(this);
    }

    private void onSetTextToView(){
        tvBackLock.setText(allCommand.getLangFromJson(keyLang.getBack()));
        // The title uses the contact-page key instead of the forgot-PIN key, so this screen's
        // heading is the contact text in the current language.
        tvTitleLock.setText(allCommand.getLangFromJson(keyLang.getContactOHOPay()));
    }

    private void initView(View view){
        lnAreaBackLock = (LinearLayout) view.findViewById(R.id.lnAreaBackLock);
        lnLinkLine = (LinearLayout) view.findViewById(R.id.lnLinkLine);
        lnLinkWeChat = (LinearLayout) view.findViewById(R.id.lnLinkWeChat);
        lnLinkEmail = (LinearLayout) view.findViewById(R.id.lnLinkEmail);
        tvBackLock = (TextView) view.findViewById(R.id.tvBackLock);
        tvTitleLock = (TextView) view.findViewById(R.id.tvTitleLock);
    }

    public void onShowLogCat(String key, String val){}
}
