/*
 * Shows one walkthrough page whose position, title, description and image resource ids arrive as
 * fragment arguments from newInstance. Views are bound in onCreateView and filled in
 * onViewStateRestored. The page at position 4 or above gets extra image padding and a visible buy
 * button that opens the shop address from string resources.
 */
package eu.syderio.keychain.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.syderio.general.Assets;
import eu.syderio.keychain.R;

public class WalkthroughPageFragment extends Fragment implements View.OnClickListener {

    private static final String POSITION = "position";
    private ImageView iv_image;
    private static final String WALKTHROUGH_TITLE = "walkthrough_title";
    private static final String WALKTHROUGH_DESCRIPTION = "walkthrough_description";
    private static final String WALKTHROUGH_IMAGE ="walkthrough_image" ;
    private static final String WALKTHROUGH_BACKGROUND ="walkthrough_background" ;
    private TextView tv_title;
    private TextView tv_description;
    private Button btn_buy;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Not retained, so the instance is recreated with its host and its content comes back from
        // the arguments.
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.walkthrough_page, container, false);
        iv_image=(ImageView)Assets.findViewById(view,R.id.iv_image);
        tv_title=(TextView)Assets.findViewById(view,R.id.tv_title);
        tv_description=(TextView)Assets.findViewById(view,R.id.tv_description);
        btn_buy=(Button)Assets.findViewById(view,R.id.btn_buy);
        Assets.setOnClickListener(this,btn_buy);
        return view;
    }

    /**
     * Values go into the arguments Bundle rather than fields, since the framework keeps fragment
     * arguments when it recreates the fragment.
     */
    public static WalkthroughPageFragment newInstance(Context context, int position, int walkthrough_title, int walkthrough_description, int walkthrough_image, int walkthrough_background) {
        WalkthroughPageFragment fragment = (WalkthroughPageFragment) Fragment.instantiate(context,
                WalkthroughPageFragment.class.getName());
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putInt(WALKTHROUGH_TITLE, walkthrough_title);
        args.putInt(WALKTHROUGH_DESCRIPTION, walkthrough_description);
        args.putInt(WALKTHROUGH_BACKGROUND, walkthrough_background);
        args.putInt(WALKTHROUGH_IMAGE, walkthrough_image);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Each value is read with Assets.getInt from the arguments and the saved state, with 0 as
        // the fallback.
        int position= Assets.getInt(getArguments(),savedInstanceState,POSITION,0);
        int titleStringId= Assets.getInt(getArguments(),savedInstanceState,WALKTHROUGH_TITLE,0);
        int descStringId=Assets.getInt(getArguments(),savedInstanceState,WALKTHROUGH_DESCRIPTION,0);
        int imageDrawableId=Assets.getInt(getArguments(),savedInstanceState,WALKTHROUGH_IMAGE,0);

        // Position 4 is the fifth and last page of the walkthrough adapter.
        if (position>=4){
            int dimension=(int)getResources().getDimension(R.dimen.walkthrough_side_last);
            int dimensionTop=(int)getResources().getDimension(R.dimen.walkthrough_top_last);
            iv_image.setPadding(dimension,dimensionTop,dimension,0);
            btn_buy.setVisibility(View.VISIBLE);
        }


        iv_image.setImageResource(imageDrawableId);
        tv_title.setText(titleStringId);
        tv_description.setText(descStringId);
        // An identity matrix resets any earlier transform on the image.
        Matrix matrix = new Matrix();
        iv_image.setImageMatrix(matrix);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy:
                buy();
                break;
            default:
                break;
        }
    }

    private void buy(){
        // Opens the shop URL with ACTION_VIEW; startActivity throws ActivityNotFoundException when
        // no installed app handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_shop)));
        startActivity(browserIntent);
    }



}
