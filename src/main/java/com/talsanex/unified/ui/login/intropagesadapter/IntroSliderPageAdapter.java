/*
 * Pager adapter for the intro slides. Pages come from DefaultPageFactory. Each live page is kept
 * in a SparseArray by position, from instantiateItem until destroyItem, so that onPageScrolled can
 * pass scroll progress to the current page and the next one.
 */
package com.talsanex.unified.ui.login.intropagesadapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.talsanex.unified.ui.login.IntroActivity;
import com.talsanex.unified.ui.login.intropagesadapter.pages.IntroPage;

public class IntroSliderPageAdapter extends PagerAdapter
{
   private final PageFactory       pageFactory;
   /**
    * Holds only pages currently added to the container; its capacity is preset to the page count.
    */
   private final SparseArray<IntroPage> introPages;

   public IntroSliderPageAdapter( IntroActivity activity )
   {
      this.pageFactory = new DefaultPageFactory( activity );
      introPages = new SparseArray<>( pageFactory.getPageCount() );
   }

   @Override
   public int getCount()
   {
      return pageFactory.getPageCount();
   }

   private IntroPage savePage( ViewGroup container ,
                               int position ,
                               IntroPage introPage )
   {
      introPages.put( position ,
                      introPage );
      // The page itself serves as the item object, which is what isViewFromObject compares
      // against.
      container.addView( introPage );
      return introPage;
   }

   @Override
   @NonNull
   public Object instantiateItem( @NonNull ViewGroup container ,
                                  int position )
   {
      return savePage( container ,
                       position ,
                       pageFactory.createPage( container , position ) );
   }

   /**
    * This is not an override, so its owner has to call it from a scroll callback. With position 2
    * and offset 0.25, page 2 gets 0.25 and page 3 gets -0.75; a page missing from introPages is
    * skipped.
    */
   public void onPageScrolled( int position ,
                               float positionOffset ,
                               int positionOffsetPixels )
   {
      IntroPage introPage = introPages.get( position );
      if(introPage != null)
      {
         introPage.onPageScrolled( positionOffset );
      }
      IntroPage introPageNext = introPages.get( position + 1 );
      if(introPageNext != null)
      {
         introPageNext.onPageScrolled( positionOffset - 1f );
      }
   }

   @Override
   public void destroyItem( @NonNull ViewGroup container ,
                            int position ,
                            @NonNull Object object )
   {
      // Dropping the entry stops onPageScrolled from reaching a page that is no longer in the
      // container.
      introPages.remove( position );
      container.removeView( ( View ) object );
   }

   @Override
   public boolean isViewFromObject( @NonNull View view ,
                                    @NonNull Object object )
   {
      return view == object;
   }
}
