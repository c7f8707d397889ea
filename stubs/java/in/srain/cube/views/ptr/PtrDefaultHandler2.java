package in.srain.cube.views.ptr;

/**
 * Stand-in for PtrDefaultHandler2 of the load-more fork of ultra-ptr, which no registry serves: a pull-to-refresh
 * handler that also takes a load-more callback. The served ultra-ptr 1.0.11 PtrFrameLayout pulls down only, so it
 * calls onRefreshBegin and never onLoadMoreBegin.
 */
public abstract class PtrDefaultHandler2 extends PtrDefaultHandler {

    public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
