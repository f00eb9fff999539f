package tv.wizzard.podcastapp.Views;

import tv.wizzard.podcastapp.R;

public class PdfItemDetailFragment extends ItemDetailFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_item_detail;
    }

    @Override
    protected String getFragmentTitleText() {
        return "PDF";
    }
}
