// Stand-in for PhotoView under shrunk names (senab.photoview.d = PhotoViewAttacher): extends the real
// uk.co.senab.photoview.PhotoViewAttacher (PhotoView 1.2.4); d() = update(), nested interface g =
// OnViewTapListener (a = onViewTap), handed on to the real listener.
package senab.photoview;

import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class d extends PhotoViewAttacher {

    public interface g {
        void a(View view, float x, float y);
    }

    public d(ImageView imageView) {
        super(imageView);
    }

    public void d() {
        update();
    }

    public void setOnViewTapListener(final g listener) {
        setOnViewTapListener(listener == null ? null : new OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.a(view, x, y);
            }
        });
    }
}
