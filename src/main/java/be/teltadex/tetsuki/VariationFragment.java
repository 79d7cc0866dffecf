/*
 * Shows one of the commented variations a Game holds at a given move, and lets the user switch
 * between variations and step through the moves of the selected one. The game, move number and
 * current variation index are shared by every handler. Each button, slider or tap handler changes
 * either the index or the selected variation's move position, then calls update. update reads
 * everything back from that state to refresh the buttons, title, comment, board and slider. It
 * looks views up through getView, so it only works once onCreateView has returned, which is why
 * onResume calls it.
 */
package be.teltadex.tetsuki;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import be.teltadex.tetsuki.GameSliderView.IndexListener;

public class VariationFragment extends Fragment 
{
	private Game g;
	private int moveNr;
	/**
	 * Zero-based index into the commented variations at moveNr; update does nothing unless it is
	 * below their count.
	 */
	private int currentIndex;
	
	public VariationFragment(Game game,int moveNumber,int varToShow)
	{
		this.g=game;
		this.moveNr=moveNumber;
		this.currentIndex=varToShow;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.variationdialoglayout,container,false);
		// Each button gets its own mutated drawable so the alpha set in setButtonEnabled changes
		// only that button, not every view sharing the drawable.
		copyButtonDrawable(v,R.id.prevbutton)
		.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) {
				if (currentIndex>0) {
					currentIndex--;
					update();
				}
			}});
		copyButtonDrawable(v,R.id.nextbutton)
		.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) {
				// The variation count is re-read on each click rather than cached, so the bound
				// follows the game's current count.
				if (currentIndex<g.getNrOfCommentedVariationsAtMove(moveNr)-1) {
					currentIndex++;
					update();
				}
			}});
		copyButtonDrawable(v,R.id.backbutton)
		.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) {
				Game variationGame=g.getCommentedVariation(moveNr,currentIndex);
				variationGame.Wind(-1,true);
				update();
			}});
		copyButtonDrawable(v,R.id.forwardbutton)
		.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v) {
				Game variationGame=g.getCommentedVariation(moveNr,currentIndex);
				variationGame.Wind(1,true);
				update();
			}});
		GameSliderView slider=(GameSliderView)v.findViewById(R.id.slider);
		slider.setListener(new IndexListener() {
			public void indexChanged(int newIndex,boolean userDriven)
			{
				Game variationGame=g.getCommentedVariation(moveNr,currentIndex);
				// The slider reports an absolute index, converted here to a relative wind: moving
				// the slider from move 4 to 10 winds by 6; a zero delta skips winding but still
				// refreshes.
				int delta=newIndex-variationGame.getMoveNr(true);
				if (delta!=0) variationGame.Wind(delta,true);
				update();
			}});
		v.findViewById(R.id.slidergroup).setBackgroundResource(R.drawable.darkersliderbackground);
		GameView gv=(GameView)v.findViewById(R.id.gameview);
		gv.whiteBackground=true;
		gv.drawMoveNumbers=true;
		// A tap anywhere on the board, short or long, acts like the forward button.
		gv.setTapListener(new TapListener(){
			public void onTap(Position p,boolean longHold)
			{
				Game variationGame=g.getCommentedVariation(moveNr,currentIndex);
				variationGame.Wind(1,true);
				update();
			}});
		return v;
	}
	
	@Override public void onResume()
	{
		super.onResume();
		update();
	}
	
	private ImageView copyButtonDrawable(View parent,int id)
	{
		ImageView b=(ImageView)parent.findViewById(id);
		// Drawable.mutate gives this view a drawable whose state is not shared with other users of
		// the same resource.
		b.setImageDrawable(b.getDrawable().mutate());
		return b;
	}
	
	/**
	 * Disabled buttons stay visible at half alpha (127); hidden ones use INVISIBLE, so they keep
	 * their place in the layout.
	 */
	private ImageView setButtonEnabled(int id,boolean enabled,boolean visible)
	{
		ImageView b=(ImageView)getView().findViewById(id);
		if (visible) {
			b.setEnabled(enabled);
			b.getDrawable().setAlpha(enabled?255:127);
			b.setVisibility(View.VISIBLE);
		}
		else {
			b.setVisibility(View.INVISIBLE);
		}
		return b;
	}
	
	protected void update()
	{
		// Out-of-range index leaves the screen as it was instead of fetching a missing variation.
		if (currentIndex>=g.getNrOfCommentedVariationsAtMove(moveNr)) return; // assertion
		Game variationGame=g.getCommentedVariation(moveNr,currentIndex);
		int varCount=g.getNrOfCommentedVariationsAtMove(moveNr);
		setButtonEnabled(R.id.prevbutton,currentIndex>0,varCount>1);
		setButtonEnabled(R.id.nextbutton,currentIndex<varCount-1,varCount>1);
		String t=variationGame.getGameSettings().getTitle();
		if (t==null || t.equals("")) t=getString(R.string.commentary);
		TextView tv=(TextView)getView().findViewById(R.id.title);
		// With several variations the title gets a position suffix, for example "Commentary 2/3"
		// for index 1 of 3.
		tv.setText(varCount>1?String.format("%s %d/%d", t,currentIndex+1,varCount):t);
		tv=(TextView)getView().findViewById(R.id.text);
		tv.setText(variationGame.getGameSettings().getComment());
		((GameView)getView().findViewById(R.id.gameview)).setGameAndScore(variationGame,null);
		// This local shadows the field, so from here on moveNr is the variation's own position,
		// not the move the variations hang from.
		int moveNr=variationGame.getMoveNr(true);
		int lastMoveNr=variationGame.getLastMoveNr(true);
		((GameSliderView)getView().findViewById(R.id.slider)).setIndexAndTotal(moveNr, lastMoveNr);
		setButtonEnabled(R.id.backbutton,moveNr>0,true);
		setButtonEnabled(R.id.forwardbutton,moveNr<lastMoveNr,true);
	}
}
