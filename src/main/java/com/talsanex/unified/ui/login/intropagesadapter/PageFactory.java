/*
 * Contract for intro pages: how many there are, and a new page for each position below that count.
 */
package com.talsanex.unified.ui.login.intropagesadapter;

import android.view.ViewGroup;

import com.talsanex.unified.ui.login.intropagesadapter.pages.IntroPage;

interface PageFactory
{
   int getPageCount();

   IntroPage createPage( ViewGroup container ,
                         int position );
}
