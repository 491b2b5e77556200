package com.evrevel.igljava;

import android.support.v4.app.Fragment;

/**
 * The fragment that iglActivity adds under the tag facebookFragment and forwards its lifecycle to.
 */
public class iglFacebook extends Fragment
{
}
