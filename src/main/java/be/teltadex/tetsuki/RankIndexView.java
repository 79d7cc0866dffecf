/*
 * Fills a side index with rank labels and turns index taps into scrolls of the attached player
 * list. The labels run from "pro" through the dan grades down to "1d", then from "1k" up through
 * the kyu grades, ending with "BC". With Japanese ranking the dan labels start at "10" and the kyu
 * labels stop at "15"; otherwise they start at "9" and run to "17".
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

public class RankIndexView extends IndexView {
    public RankIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ListView list;
    /**
     * The list's adapter must be a PlayersListAdapter, because the tap handler casts it to that
     * type.
     */
    public void initForList(ListView list_) {
        list = list_;
        ArrayList<String> ranks = new ArrayList<String>();
        ranks.add(new String("pro"));
        if (Preferences.japaneseRanking()) ranks.add(new String("10"));
        ranks.add(new String("9"));
        ranks.add(new String("8"));
        ranks.add(new String("7"));
        ranks.add(new String("6"));
        ranks.add(new String("5"));
        ranks.add(new String("4"));
        ranks.add(new String("3"));
        ranks.add(new String("2"));
        ranks.add(new String("1d"));
        ranks.add(new String("1k"));
        ranks.add(new String("2"));
        ranks.add(new String("3"));
        ranks.add(new String("4"));
        ranks.add(new String("5"));
        ranks.add(new String("6"));
        ranks.add(new String("7"));
        ranks.add(new String("8"));
        ranks.add(new String("9"));
        ranks.add(new String("10"));
        ranks.add(new String("11"));
        ranks.add(new String("12"));
        ranks.add(new String("13"));
        ranks.add(new String("14"));
        ranks.add(new String("15"));
        if (!Preferences.japaneseRanking()) ranks.add(new String("16"));
        if (!Preferences.japaneseRanking()) ranks.add(new String("17"));
        ranks.add(new String("BC"));
        setIndices(ranks);
        setOnIndexClickedListener(new OnIndexClickedListener() {
            @Override
            public void onIndexClicked(int i) {
                PlayersListAdapter playersAdapter = (PlayersListAdapter) list.getAdapter();
                if (i == 0) {
                    playersAdapter.scrollToTop(list);
                } else {
                    // Converts an index to a section. Without Japanese ranking, index 1 ("9")
                    // gives 9 - 1 = 8 and index 9 ("1d") gives 0; with it, index 1 ("10") gives 10
                    // - 1 - 2 = 7.
                    int rankOffset = Preferences.japaneseRanking() ? 10 : 9;
                    int section;
                    if (i == 0) {
                        section = 109;
                    } else {
                        section = rankOffset - i;
                        if (Preferences.japaneseRanking()) section -= 2;
                    }
                    playersAdapter.scrollToRankSection(list, section);
                }
            }
        });
    }
}
