/*
 * Shows a forgot-PIN screen with a back row and three contact rows, each of which opens another
 * app through an implicit intent. onCreate registers with the shared bus and builds the text
 * helpers, onCreateView inflates the layout and binds the views, and onActivityCreated fills in
 * the localized labels and attaches this fragment as the single click listener. The back row does
 * not navigate by itself; it posts a ModelBus message on the bus instead.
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

public class ForgetPinFragment extends Fragment implements View.OnClickListener {

    private LinearLayout lnAreaBackLock, lnLinkLine, lnLinkWeChat, lnLinkEmail;
    private TextView tvBackForgetPin, tvTitleForgetPin;

    private AllCommand allCommand;
    private KeyLang keyLang;

    public ForgetPinFragment(){}

    public static ForgetPinFragment newInstance() {
        ForgetPinFragment fragment = new ForgetPinFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is matched by the unregister call in onDestroy, so the fragment stays
        // on the bus for its whole create/destroy lifetime; move the two together.
        BusProvider.getInstance().register(this);
        allCommand = new AllCommand();
        keyLang = new KeyLang();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forget_pin, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView has bound the view fields and after onCreate has built
        // allCommand and keyLang, so none of them are null yet; calling it earlier would fail.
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
        // Views are matched by identity, which works because setOnClickToView registered exactly
        // these bound instances.
        if(v == lnAreaBackLock){
            ModelBus modelBus = new ModelBus();
            // The page key and the name together describe the back-to-settings-menu target for
            // whatever receives the post.
            modelBus.setPage(Utils.KEY_BACK_MENU_SETTING);
            modelBus.setMsg(Utils.NAME_BACK_MENU_SETTING);
            BusProvider.getInstance().post(modelBus);
        }else if(v == lnLinkLine){
            // Each launch is wrapped because startActivity throws when no installed app can handle
            // the intent, and a single tap would otherwise crash the screen.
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
                // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links, with
                // the subject and body left empty.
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
        // Each label's key comes from keyLang, and allCommand resolves that key to text in the
        // current language.
        tvBackForgetPin.setText(allCommand.getLangFromJson(keyLang.getBack()));
        tvTitleForgetPin.setText(allCommand.getLangFromJson(keyLang.getMenuForgetPin()));
    }

    private void initView(View view){
        lnAreaBackLock = (LinearLayout) view.findViewById(R.id.lnAreaBackLock);
        lnLinkLine = (LinearLayout) view.findViewById(R.id.lnLinkLine);
        lnLinkWeChat = (LinearLayout) view.findViewById(R.id.lnLinkWeChat);
        lnLinkEmail = (LinearLayout) view.findViewById(R.id.lnLinkEmail);
        tvBackForgetPin = (TextView) view.findViewById(R.id.tvBackForgetPin);
        tvTitleForgetPin = (TextView) view.findViewById(R.id.tvTitleForgetPin);
    }

    public void onShowLogCat(String key, String val){}
}
