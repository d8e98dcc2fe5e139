/*
 * Builds a scrollable settings form from a tree of preference specifiers (groups, text fields,
 * multi-value pickers, child panes, toggles, buttons). The tree comes either from a plist file or
 * from a preconfigured account tree. On OK, the form either hands its values back to a parent form
 * or creates or updates an account through JNI. createMainView reads the intent extras, layers
 * several value sources into mDefaultValues, and then calls fillView, which dispatches recursively
 * on each element's Type and records every input widget in mElements. toMap merges hidden core
 * values, defaults and current widget values, and widget values win on a shared key. Widget values
 * are written to shared preferences in onStop and read back on the next creation, unless
 * requestClear was called first.
 */
package cz.dorvezo.forms.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dorvezo.ali.AliThread;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.config.Data;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ArrayFormElement;
import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.forms.data.Tree2FormElement;
import cz.dorvezo.forms.data.Value;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FormActivity extends SoftphoneActivity
{
    /**
     * Intent extra keys read in createMainView, onCreateOptionsMenu and the OK handler, and passed
     * to child forms.
     */
    public static final String INTENT_EXTRA_PATH="INTENT_EXTRA_PATH";
    public static final String INTENT_EXTRA_PROVIDER_INDEX="INTENT_EXTRA_PROVIDER_INDEX";
    public static final String INTENT_EXTRA_EDIT_ONLY="INTENT_EXTRA_EDIT_ONLY";
    public static final String INTENT_EXTRA_NEW_ONLY="INTENT_EXTRA_NEW_ONLY";
    public static final String INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS="INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS";
    public static final String INTENT_EXTRA_ID="INTENT_EXTRA_ID";
    public static final String INTENT_EXTRA_MENU="INTENT_EXTRA_MENU";
    public static final String INTENT_EXTRA_MENU_ENABLED="INTENT_EXTRA_MENU_ENABLED";
    public static final String INTENT_EXTRA_PLIST_FILE="INTENT_EXTRA_PLIST_FILE";

    /**
     * Mode strings handed to Tree2FormElement.convertAccount when the edit-only or new-only extra
     * is set.
     */
    public static final String EDITACCOUNT="editaccount";
    public static final String NEWACCOUNT="newaccount";

    /**
     * Name of the shared preferences file holding the last entered widget values, keyed by each
     * widget's XML tag.
     */
    public static final String PREFERENCES = "FormActivity_PREFERENCES";


    /**
     * Specifier names compared against an element's Type in fillView; any other Type renders
     * nothing.
     */
    private static final String PSGROUPSPECIFIER="PSGroupSpecifier";
    private static final String PSTEXTFIELDSPECIFIER="PSTextFieldSpecifier";
    private static final String PSMULTIVALUESPECIFIER="PSMultiValueSpecifier";
    private static final String PSCHILDPANESPECIFIER="PSChildPaneSpecifier";
    private static final String PSCUSTOMCHILDPANESPECIFIER="PSCustomChildPaneSpecifier";
    private static final String PSTOGGLESWITCHSPECIFIER="PSToggleSwitchSpecifier";
    private static final String PSBUTTONSPECIFIER="PSButtonSpecifier";

    private static final String PREFERENCESPECIFIERS="PreferenceSpecifiers";
    /**
     * Placeholder title used when Title is missing; it also separates the title from the error
     * text on a child-pane button.
     */
    private static final String UNKNOWN=" ";
    private static final String TYPE="Type";
    private static final String TITLE="Title";
    private static final String PRIORITYLISTINFO="PriorityListInfo";
    private static final String GROUP="Group";
    private static final String KEY="Key";
    private static final String SECURE="Secure";
    private static final String TITLES="Titles";
    private static final String VALUES="Values";
    private static final String HEADERINFO="HeaderInfo";
    private static final String HEADER="Header";
    private static final String FOOTER="Footer";
    private static final String CLASS="Class";
    private static final String URL="URL";
    private static final String CODECVIEWCONTROLLER="CodecViewController";
    private static final String FILE="File";
    private static final String SUBTYPE="Subtype";

    private static final String NUMBERREWRITTER="numberRewriter";
    private static final String OPENINEMBEDEDBROWSER="openInEmbeddedBrowser";
    private static final String ASYNCIMAGEHEADER="AsyncImageHeader";
    private static final String MAXHEIGHT="MaxHeight";
    private static final String PARAMS="Params";
    private static final String PRIORITYLISTDATA="PriorityListData";
    /**
     * Static, so the flag is shared by every instance; the next onCreate consumes it and resets it
     * to false.
     */
    private static boolean requestClearSet=false;


    public static final int DIALOG_DELETE=1;
    public static final int DIALOG_VALIDATION=2;

    /**
     * Result code a sub-form sets when returning its values; onActivityResult acts only on this
     * code.
     */
    private static final int RESULT_SUBACTIVITY=1547;
    /**
     * Pairs priority lists by group: the first list of a group waits here until a second one
     * arrives, then both are linked and the entry is removed.
     */
    private HashMap<String,FormPriorityList> firstLists;


    /* GUI elements added to activity */
    private List <FormElementGuiBase>mElements;
    /**
     * Account id; null means a new account is being created, and updateAccount then generates one.
     */
    private String mId;
    /**
     * Initial widget values keyed by XML tag, layered from several sources in createMainView.
     */
    private HashMap <String,String>mDefaultValues;
    /**
     * Core account values that get no widget but are still included by toMap.
     */
    private HashMap <String,String>mHiddenValues;
    /**
     * Account XML passed as the template to JNI.createAccount.
     */
    private String mAccount;
    private String mLastValidationError;
    /**
     * True only when the intent carried parent default values, i.e. this form was opened from a
     * child-pane button.
     */
    boolean mSubactivity;
    /**
     * Set once the login dialog has been started, so that returning to this activity closes it.
     */
    private boolean mExitOnResume=false;


    /**
     * Marks the saved widget values for wiping; the wipe happens in the next FormActivity
     * onCreate, before the view is built.
     */
    public static void requestClear()
    {
        requestClearSet=true;
    }

    /**
     * Renders each element of the array in order, all with the same Params element.
     */
    private void fillViewCycle(ViewGroup root,ArrayFormElement data,FormElement params)
    {
        for (int i=0;i<data.mElements.size();i++)
        {
            fillView(root,data.mElements.get(i),params);
        }
    }


    /**
     * Strips a "localized:" prefix, or a "localized(" prefix together with everything up to the
     * first colon. It then cuts the text at the first '|'. Example: "localized(x:Name|y)" becomes
     * "x:Name|y)", then "Name|y)", then "Name"; a plain "Name" comes back unchanged. Both prefixes
     * are ten characters long, so inputs shorter than that skip the prefix checks.
     */
    public static String getString(String xmlValue) {
        String prefix="localized:";
        String prefix2="localized(";
        char separator=':';
        if (xmlValue.length()>=prefix.length()) {
            if (xmlValue.substring(0,prefix.length()).equals(prefix))
                xmlValue=xmlValue.substring(prefix.length());
            else if (xmlValue.substring(0,prefix2.length()).equals(prefix2)) {
                xmlValue=xmlValue.substring(prefix2.length());
                int index=xmlValue.indexOf(separator);
                if (index>=0)
                    xmlValue=xmlValue.substring(index+1);

            }
        }
        int index=xmlValue.indexOf('|');
        return index>=0?xmlValue.substring(0,index):xmlValue;
    }


    /**
     * Handles only the AsyncImageHeader class. It reads URL and MaxHeight from Params, and
     * MaxHeight falls back to 65 when missing or not a number. A Params value that is not a
     * FormElement adds nothing.
     */
    private void fillHeaderInfo(ViewGroup root,FormElement data) {
        String clazz=data.getStringValue(CLASS);
        if (clazz==null) return;
        if (clazz.equals(ASYNCIMAGEHEADER)) {

            try {
                FormElement params=(FormElement) data.getValue(PARAMS);
                final String url=params.getStringValue(URL);
                if (url==null) return;

                int maxHeight=65;
                String height=params.getStringValue(MAXHEIGHT);
                try {
                    maxHeight=Integer.valueOf(height);
                }
                catch (Exception e1)
                {}
                final ImageView im=new ImageView(this);
                // The view is added before it has an image, so it keeps its place in the layout
                // while the download runs.
                root.addView(im);
                // A cached drawable for this URL skips the download entirely.
                Drawable d=Data.getPreconfiguredMainIcon(url);
                if (d==null)
                {
                    // Created on the UI thread so the posted runnable sets the image there; the
                    // worker thread must not touch views.
                    final Handler h=new Handler();
                    final int maxHeightFinal=maxHeight;
                    AliThread t=new AliThread()
                    {
                        public void run() {
                            try {
                                final Drawable d=Util.loadAndScaleImage(url, maxHeightFinal, false);
                                // Caches the scaled image, so later forms showing the same URL
                                // take the branch that needs no download.
                                Data.addPreconfiguredMainIcon(url, d);
                                h.post(new Runnable() {
                                    public void run() { im.setImageDrawable(d);};
                                });
                            }
                            catch (Exception e){JNI.log2(e.toString());}
                        }
                    };
                    t.start();
                }
                if (d!=null) im.setImageDrawable(d);

            }
            catch (ClassCastException e)
            {
                return;
            }
        }
    }

    /**
     * Adds, in this order, a large header label, the header image, the priority list and a footer
     * label; each part is skipped when absent. A HeaderInfo or PriorityListInfo that is not a
     * FormElement is treated as absent.
     */
    private void fillPSGroupSpecifier(ViewGroup root,FormElement data,FormElement params)
    {
        String header=data.getStringValue(HEADER);
        if (header!=null) header=getString(header);

        FormElement headerInfo=null;
        try {
            headerInfo=(FormElement)data.getValue(HEADERINFO);
        }
        catch (ClassCastException e){}

        FormElement listInfo=null;
        try {
            listInfo=(FormElement)data.getValue(PRIORITYLISTINFO);
        }
        catch (ClassCastException e){}

        String footer=data.getStringValue(FOOTER);
        if (footer!=null) footer=getString(footer);

        if (header!=null)
        {
            FormTextView tv=new FormTextView(this);
            tv.setText(Translator.translate(header));
            tv.setTextSize(25);
            root.addView(tv);
        }
        if (headerInfo!=null) fillHeaderInfo(root,headerInfo);
        if (listInfo!=null) fillPriorityListInfo(root,listInfo,params);
        if (footer!=null)
        {
            FormTextView tv=new FormTextView(this);
            tv.setText(Translator.translate(footer));
            root.addView(tv);
        }
    }

    /**
     * Adds a button that opens a nested form from the File entry plus ".plist".
     * CodecViewController panes open in CodecsFormActivity, all others in FormActivity. The
     * numberRewriter subtype adds nothing. Without File, the button shows the title followed by
     * the error string and has no click action.
     */
    private void fillPSChildPaneSpecifier(ViewGroup root,FormElement data)
    {
        String title=data.getStringValue(TITLE);
        if (title==null) title=UNKNOWN; else title=getString(title);
        String subtype=data.getStringValue(SUBTYPE);
        boolean numberRewritting=(subtype!=null)&&(subtype.equals(NUMBERREWRITTER));
        if (numberRewritting) return;


        String clazz=data.getStringValue(CLASS);
        final boolean codecs=clazz!=null&&clazz.equals(CODECVIEWCONTROLLER);

        String fileBase=data.getStringValue(FILE);
        Button b=new Button(this);
        b.setText(Translator.translate(title)+(fileBase==null?(UNKNOWN+getResources().getString(R.string.error)):""));
        if (fileBase!=null)
        {
            final String file=JNI.makePath(data.getStringValue(FILE))+".plist";
            b.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    Intent i=new Intent();
                    i.putExtra(INTENT_EXTRA_PATH,file);
                    // Passing this form's values makes the child see a non-null parent map, so it
                    // runs in sub-form mode and returns its values instead of saving an account.
                    i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS,mDefaultValues);
                    i.setClass(FormActivity.this,codecs?CodecsFormActivity.class:FormActivity.class);
                    startActivityForResult(i, 0);
                }
            });
        }
        root.addView(b);
    }

    /**
     * Values returned by a child form are merged into mDefaultValues, so the next toMap includes
     * them. Widgets on this form still override them in toMap.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode==RESULT_SUBACTIVITY)
        {
            HashMap <String,String>map=(HashMap <String,String>)data.getExtras().getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
            Account.add(mDefaultValues,map);
        }

    }

    /**
     * Adds a row with a label and a spinner built from the parallel Titles and Values lists. The
     * spinner selects the position whose value equals the default: with values ["a","b"] and
     * default "b", position 1 is selected. With no match, the spinner keeps its initial selection.
     */
    private void fillPSMultiValueFieldSpecifier(ViewGroup root,FormElement data)
    {
        String title=data.getStringValue(TITLE);
        if (title==null) title=UNKNOWN; else title=getString(title);
        String tag=data.getStringValue(KEY);
        List <String> titles=data.getArrayStringValue(TITLES);
        List <String>values=data.getArrayStringValue(VALUES);
        FormTextView tv=new FormTextView(this);
        tv.setText(Translator.translate(title));
        TableRow.LayoutParams lpt=new TableRow.LayoutParams();
        lpt.rightMargin=5;

        TableRow tr=new TableRow(this);
        tr.addView(tv,lpt);

        FormSpinner spinner=new FormSpinner(this,tag,titles,values);

        TableRow.LayoutParams lp=new TableRow.LayoutParams();
        lp.weight=1;
        tr.addView(spinner,lp);
        root.addView(tr);
        mElements.add(spinner);
        String value=mDefaultValues.get(tag);
        if (value!=null)
        {
            for (int i=0;i<values.size();i++)
            {
                if (value.equals(values.get(i)))
                {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Fills positional pairs: keys[i] comes from Values and values[i] from Titles of the group
     * data. The method is protected, so a subclass can supply other lists.
     */
    protected void fillPriorityLists(List <String>keys, List <String>values,FormElement params)
    {
        keys.addAll(params.getArrayStringValue(VALUES));
        values.addAll(params.getArrayStringValue(TITLES));
    }

    /**
     * Builds a priority list for Key from the PriorityListData entry of Params for this Group. It
     * returns without adding anything when that data, the group or its cast is missing.
     */
    private void fillPriorityListInfo(ViewGroup root,FormElement data,FormElement params)
    {
        FormElement priorityListData=null;
        try {
            priorityListData=(FormElement) params.getValue(PRIORITYLISTDATA);
            if (priorityListData==null) return;
        }
        catch (ClassCastException e)
        {
            return;
        }
        String group=data.getStringValue(GROUP);
        if (group==null) return;

        FormElement groupData;
        try {
            groupData=(FormElement)priorityListData.getValue(group);
        }
        catch (ClassCastException e)
        {
            return;
        }
        String key=data.getStringValue(KEY);
        List <String>keys=new ArrayList <String>();
        List <String>values=new ArrayList <String>();

        fillPriorityLists(keys,values,groupData);
        String defaultValue=mDefaultValues.get(key);
        if (keys!=null&&values!=null)
        {
            FormPriorityList priorityList=new FormPriorityList(this,key,keys,values);
            priorityList.setValue(defaultValue);
            // With two lists in group "g", the first is stored; the second links both ways with it
            // and removes "g", so a third list would start a new pair.
            FormPriorityList other=firstLists.get(group);
            if (other==null)
            {
                firstLists.put(group,priorityList);
            }
            else
            {
                other.setOther(priorityList);
                priorityList.setOther(other);
                firstLists.remove(group);
            }
            root.addView(priorityList);
            mElements.add(priorityList);
        }
    }
    /**
     * Only the openInEmbeddedBrowser key gets a click action; any other key yields an inert
     * button. The title is shown as is, without localization prefix stripping or translation.
     */
    private void fillPSButtonSpecifier(ViewGroup root,FormElement data)
    {
        String title=data.getStringValue(TITLE);
        String key=data.getStringValue(KEY);
        if (title==null) title=UNKNOWN;
        Button b=new Button(this);
        b.setText(title);
        if ((key!=null)&&key.equals(OPENINEMBEDEDBROWSER))
        {
            b.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    if (Settings.loginDialogClass!=null)
                    {
                        try {
                            // Reflectively calls the static start(Context) of the configured login
                            // dialog class. The exit flag is set only after the call returns, so a
                            // failed start leaves this form open.
                            Method start=Settings.loginDialogClass.getMethod("start",Context.class);
                            start.invoke(null,FormActivity.this);
                            mExitOnResume=true;
                        }
                        catch (Exception e)
                        {
                            JNI.log2("startWhitelableAccountDialog "+e.toString());
                        }
                    }
                }
            });
        }
        root.addView(b);
    }

    /**
     * Adds a labelled checkbox whose initial value is the default for Key, which may be null.
     */
    private void fillPSToggleSwitchSpecifier(ViewGroup root,FormElement data)
    {
        String title=data.getStringValue(TITLE);
        if (title==null) title=UNKNOWN; else title=getString(title);
        String tag=data.getStringValue(KEY);
        FormTextView tv=new FormTextView(this);
        tv.setText(Translator.translate(title));
        TableRow.LayoutParams lpt=new TableRow.LayoutParams();
        lpt.rightMargin=5;

        TableRow tr=new TableRow(this);
        tr.addView(tv,lpt);

        FormCheckBox ed=new FormCheckBox(this,tag);
        ed.setValue(mDefaultValues.get(tag));
        TableRow.LayoutParams lp=new TableRow.LayoutParams();
        lp.weight=1;
        tr.addView(ed,lp);
        root.addView(tr);
        mElements.add(ed);
    }

    private void fillPSTextFieldSpecifier(ViewGroup root,FormElement data)
    {
        String title=data.getStringValue(TITLE);
        if (title==null) title=UNKNOWN; else title=getString(title);
        String tag=data.getStringValue(KEY);
        FormTextView tv=new FormTextView(this);

        tv.setText(Translator.translate(title));
        TableRow.LayoutParams lpt=new TableRow.LayoutParams();
        lpt.rightMargin=5;

        TableRow tr=new TableRow(this);
        tr.addView(tv,lpt);

        // getBooleanValue returns a Boolean, so the null check avoids unboxing a missing Secure
        // entry; only an explicit true masks the input.
        Boolean secure=data.getBooleanValue(SECURE);
        FormEditText ed=new FormEditText(this,tag);
        if (secure!=null&&secure) ed.setTransformationMethod(new PasswordTransformationMethod());
        TableRow.LayoutParams lp=new TableRow.LayoutParams();
        lp.weight=1;
        tr.addView(ed,lp);
        root.addView(tr);
        mElements.add(ed);
        String value=mDefaultValues.get(tag);
        if (value!=null) ed.setText(value);
    }
    /**
     * An element with a Type is rendered by its specifier handler, and unknown types are ignored.
     * An element without a Type is treated as a container: its PreferenceSpecifiers array is
     * rendered with its own Params, which replaces the inherited params for its children.
     */
    private void fillView(ViewGroup root,FormElement data,FormElement params)
    {
        String type=data.getStringValue(TYPE);
        if (type!=null)
        {
            if (type.equals(PSGROUPSPECIFIER))
            {
                fillPSGroupSpecifier(root,data,params);
            }
            else if (type.equals(PSTEXTFIELDSPECIFIER))
            {
                fillPSTextFieldSpecifier(root,data);
            }
            else if (type.equals(PSMULTIVALUESPECIFIER))
            {
                fillPSMultiValueFieldSpecifier(root,data);
            }
            else if (type.equals(PSCHILDPANESPECIFIER)||type.equals(PSCUSTOMCHILDPANESPECIFIER))
            {
                fillPSChildPaneSpecifier(root,data);
            }
            else if (type.equals(PSTOGGLESWITCHSPECIFIER))
            {
                fillPSToggleSwitchSpecifier(root,data);
            }
            else if (type.equals(PSBUTTONSPECIFIER))
            {
                fillPSButtonSpecifier(root,data);
            }
        }
        else
        {
            Value v=data.getValue(PREFERENCESPECIFIERS);
            if (v!=null)
            {
                FormElement childParams=(FormElement)data.getValue(PARAMS);
                fillViewCycle(root,(ArrayFormElement) v,childParams);
            }
        }
    }

    /**
     * Reads the intent extras, builds mDefaultValues and mHiddenValues, renders the form, and adds
     * the OK button inside a margined scroll view.
     */
    private View createMainView()
    {
        firstLists=new HashMap <String,FormPriorityList>();

        ScrollView mainScroll=null;

        Bundle extras = getIntent().getExtras();
        // A missing extra means the form comes from a plist file at INTENT_EXTRA_PATH.
        boolean plistFile=extras.getBoolean(INTENT_EXTRA_PLIST_FILE,true);
        String path =extras.getString(INTENT_EXTRA_PATH);
        int providerIndex=extras.getInt(INTENT_EXTRA_PROVIDER_INDEX,-1);
        boolean editOnly=extras.getBoolean(INTENT_EXTRA_EDIT_ONLY,false);
        boolean newOnly=extras.getBoolean(INTENT_EXTRA_NEW_ONLY,false);
        mId=extras.getString(INTENT_EXTRA_ID);
        mElements=new ArrayList <FormElementGuiBase>();

        TableLayout layout=new TableLayout(this);
        try {
            FormElement root;
            if (!plistFile)
            {
                Tree account;
                if (Settings.whitelabel)
                {
                    account=Data.getWhitelableAccountTree();
                }
                else
                {
                    List<Tree> providers=Data.preconfiguredProvidersTree.getChildren();
                    // providerIndex is one-based: index 1 selects the first provider child.
                    account=providers.get(providerIndex - 1);
                }
                mDefaultValues=new HashMap<String,String>();
                Util.addPropsToDefaultValues(account,mDefaultValues);

                // Every named core child with data becomes a hidden value, submitted without a
                // widget.
                List<Tree> coreList=account.getFirstChild("core").getChildren();

                mHiddenValues=new HashMap<String,String>();
                Iterator<Tree> coreElements=coreList.iterator();
                while (coreElements.hasNext())
                {
                    Tree core=coreElements.next();
                    String name=core.getName();
                    String value=core.getData();
                    if (name!=null&&value!=null)
                        mHiddenValues.put(name,value);
                }
                // The account tree's text becomes the template that updateAccount sends to
                // createAccount.
                mAccount=account.toString();
                String editnew=null;
                if (editOnly) editnew=EDITACCOUNT;
                else if (newOnly) editnew=NEWACCOUNT;
                root=Tree2FormElement.convertAccount(account,editnew);
            }
            else
            {
                HashMap <String,String>map=(HashMap<String,String>)extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
                // Parent values, when present, are the base here and are layered in again below.
                mDefaultValues=map!=null?map:JNI.getEmptyAccount();
                mHiddenValues=new HashMap<String,String>();
                mAccount="<account/>";
                String xmlString= Util.readFile(path);
                Tree plist=new Tree();
                plist.load(xmlString);
                root=Tree2FormElement.convertPlist(plist);
                // The tree is no longer needed once converted to form elements.
                plist.delete();

            }
            // For an existing account, its stored values are layered on top of the template
            // defaults.
            if (mId != null) {
                String accountXml = JNI.getAccount(mId);
                Account account = new Account(accountXml);
                Account.add(mDefaultValues, account.mMap);
            }
            // Values saved by the last onStop are layered next, so text entered earlier is shown
            // again.
            Account.add(mDefaultValues,loadGuiValues());
            // Parent values come last; their presence alone decides sub-form mode.
            HashMap <String,String>parentDefault=(HashMap <String,String>)extras.getSerializable(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS);
            if (parentDefault==null)
            {
                mSubactivity=false;
            }
            else
            {
                mSubactivity=true;
                Account.add(mDefaultValues,parentDefault);
            }
            fillView(layout,root,null);

        }
        catch (Exception e){JNI.log2(e.toString());}
        Button b=new Button(this);
        b.setText(getResources().getString(R.string.ok));
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                // In sub-form mode, the collected values go back to the parent with
                // RESULT_SUBACTIVITY. Otherwise the account is saved, enabled unless the intent
                // says the menu is disabled, and the form stays open when validation fails.
                if (mSubactivity)
                {
                    Intent i=new Intent();
                    HashMap<String,String> map=toMap();
                    i.putExtra(INTENT_EXTRA_DEFAULT_VALUES_SUBSETTINGS,map);


                    setResult(RESULT_SUBACTIVITY,i);
                    finish();
                }
                else
                {
                    boolean disabled=!getIntent().getExtras().getBoolean(INTENT_EXTRA_MENU_ENABLED,true);
                    if (!updateAccount(disabled))  { return; }
                }
                finish();
            };
        });
        layout.addView(b);

        mainScroll=new ScrollView(this);

        LinearLayout marginL=new LinearLayout(this);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        lp.leftMargin=5;
        lp.rightMargin=5;
        lp.topMargin=5;
        lp.bottomMargin=5;

        marginL.addView(layout,lp);

        mainScroll.addView(marginL);

        mainScroll.setBackgroundColor(getResources().getColor(R.color.form_bgcolor));
        return mainScroll;

    }
    /**
     * Makes the first account in JNI's enabled list the default; with no enabled accounts, the
     * default is left unchanged.
     */
    private void makeFirstEnabledDefault()
    {
        int[] enabledAccounts=JNI.getEnabledAccounts();
        if (enabledAccounts.length>0)
        {
            JNI.setDefaultAccountId(JNI.getAccountId(enabledAccounts[0]));
        }
    }

    /**
     * Saves the form as an account and returns false on a validation error. A null mId adds a new
     * account under a generated id. For an existing account, a "template" value in the map
     * replaces mAccount and requests field merging.
     */
    private boolean updateAccount(boolean disabled)
    {
        boolean add=(mId==null);
        if (add) mId= Util.generateId();
        HashMap <String,String>map= toMap();
        boolean mergeFields=false;
        if (!add) {
            String template = map.get("template");
            if (template!=null) {
                mAccount=template;
                mergeFields=true;
            }
        }
        String error=JNI.createAccount(mAccount,map,mId,add,mergeFields,disabled);

        if (error!=null) {
            mLastValidationError=error;
            // Removing the dialog first forces onCreateDialog to run again, so the dialog shows
            // the new error text rather than a message built earlier.
            removeDialog(DIALOG_VALIDATION);
            showDialog(DIALOG_VALIDATION);
            // Clearing the generated id keeps a retry in add mode with a fresh id.
            if (add) mId=null;
            return false;
        }

        // A disabled account must not stay default, so the first enabled account takes over.
        if (disabled&&JNI.getDefaultAccountId().equals(mId))
        {
            makeFirstEnabledDefault();
        }
        JNI.savePersistentData();
        return true;
    }

    /**
     * Writes each widget's value under its XML tag; when two widgets share a tag, the later one in
     * mElements wins.
     */
    private void addGuiValuesToMap(HashMap<String,String> map)
    {
        for (FormElementGuiBase fe:mElements) {
            map.put(fe.getXmlTag(),fe.getValue());
        }
    }
    private void clearGuiValues()
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * Stores only the current widget values and commits synchronously; keys saved earlier for
     * other tags remain until clearGuiValues.
     */
    private void saveGuiValues()
    {
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        HashMap<String,String> map=new HashMap <String,String>();
        addGuiValuesToMap(map);
        Iterator<String> i= map.keySet().iterator();
        while (i.hasNext())
        {
            String key=i.next();
            editor.putString(key, map.get(key));
        }
        editor.commit();

    }
    /**
     * Every entry is written as a string by saveGuiValues, which is why the preferences map is
     * used as a string map.
     */
    private HashMap <String,String>loadGuiValues()
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return (HashMap <String,String>)prefs.getAll();
    }


    /**
     * Order matters: the clone starts from hidden core values, then defaults are added, and widget
     * values are put last, so HashMap.put makes them override any earlier entry with the same tag.
     */
    public HashMap <String,String>toMap()
    {
        HashMap <String,String>r=(HashMap <String,String>)mHiddenValues.clone();
        Account.add(r, mDefaultValues);
        addGuiValuesToMap(r);
        return r;
    }

    public String toXml() throws FormValidatorException
    {

        return Account.map2Xml(toMap());
    }


    /**
     * The clear runs before createMainView, so loadGuiValues then finds no saved values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (requestClearSet )
        {
            clearGuiValues();
            requestClearSet=false;
        }
        setContentView(createMainView());
    }

    /**
     * The delete dialog removes the account, reassigns the default if it was this account,
     * persists, and closes. The validation dialog shows mLastValidationError.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog=null;
        switch (id)
        {
            case DIALOG_DELETE:

                dialog=new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.question))
                .setMessage(getResources().getString(R.string.delete_account))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean makeDafault=JNI.getDefaultAccountId().equals(mId);
                        JNI.deleteAccount(mId);
                        if (makeDafault) makeFirstEnabledDefault();
                        JNI.savePersistentData();
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
                break;
            case DIALOG_VALIDATION:
                dialog=new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.validation_error))
                .setMessage(mLastValidationError)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
                break;
        }
        return dialog;


    }

    /**
     * Saves widget values before stopping, so reopening the form restores unsaved input.
     */
    @Override
    public void onStop() {
        saveGuiValues();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The account menu appears only when the intent asks for it; the enabled flag picks the
     * variant offering disable or enable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean r=true;
        Bundle b=getIntent().getExtras();
        if (b!=null&&b.getBoolean(INTENT_EXTRA_MENU,false))
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(b.getBoolean(INTENT_EXTRA_MENU_ENABLED,false)?R.menu.account_menu_enabled:R.menu.account_menu_disabled, menu);
        }
        else r=super.onCreateOptionsMenu(menu);
        return r;
    }


    /**
     * Enable and disable save the account in that state and close only when validation passes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean r=true;
        switch (item.getItemId())
        {
            case R.id.menu_account_delete:
                showDialog(DIALOG_DELETE);
                break;
            case R.id.menu_account_enable:
                if (updateAccount(false)) finish();
                break;
            case R.id.menu_account_disable:
                if (updateAccount(true)) finish();
                break;
            default:
                r = false;
        }
        return r;
    }


    /**
     * Closes the form when coming back from the login dialog started by the embedded-browser
     * button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mExitOnResume) finish();
    }
}
