package tj.yoqubjon.islomsavoljavob

import android.app.Activity

/** The app's launcher screen; a tapped notification of any other type than "url" or "package" opens it. */
class MainActivity : Activity()
