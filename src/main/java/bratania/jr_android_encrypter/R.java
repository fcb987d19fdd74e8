package bratania.jr_android_encrypter;

public final class R
{
    private R ()
    {
    }
}//class R
