/*
 * Lets Picasso serve requests that carry an ImageTransformation by having that transformation crop
 * the photo straight to the requested target size. canHandleRequest accepts only requests with a
 * Uri, a target size and at least one ImageTransformation. load then uses the first such
 * transformation it finds.
 */
package com.belnonia.hyperion;

import com.belnonia.Size;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Transformation;

import java.io.IOException;

public class PhotoRequestHandler extends RequestHandler {

    @Override
    public boolean canHandleRequest(Request request) {
        boolean hasImageTransformation;
        if (request.transformations == null || request.uri == null || !request.hasSize()) {
            hasImageTransformation = false;
        } else {
            hasImageTransformation = false;
            for (Transformation xform : request.transformations) {
                if (xform instanceof ImageTransformation) {
                    hasImageTransformation = true;
                    break;
                }
            }
        }

        return hasImageTransformation;
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        ImageTransformation xform = null;
        for (Transformation transformation : request.transformations) {
            if (transformation instanceof ImageTransformation) {
                xform = (ImageTransformation) transformation;
                break;
            }
        }

        if (xform != null) {
            // A Uri with no scheme is turned into a file Uri by the Photo constructor.
            Photo photo = new Photo(request.uri);
            // The request's target width and height become the crop size, and the result is
            // reported as read from disk.
            return new Result(xform.createCroppedImage(photo, new Size(request.targetWidth, request.targetHeight), null),
                    Picasso.LoadedFrom.DISK);
        }

        return null;
    }

}
