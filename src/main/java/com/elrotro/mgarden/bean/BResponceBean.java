package com.elrotro.mgarden.bean;

import com.elrotro.mgarden.utils.netutils.NetResult;

/**
 * The common answer of the app's servers, as the Android side names it: the game's NetResult
 * (result 1 is success, anything else a failure told in description).
 */
public class BResponceBean extends NetResult {
}
