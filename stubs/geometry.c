/*
 * Stand-in for the native media library's geometry part: the native types of NGeometry, its
 * interpolation modes and its point, size and rectangle structures, each with its own name.
 */
#include "ncore.h"

N_DEFINE_TYPE(NGeometry, NULL)
N_DEFINE_TYPE(NInterpolationMode, NULL)
N_DEFINE_TYPE(NPoint, NULL)
N_DEFINE_TYPE(NPointF, NULL)
N_DEFINE_TYPE(NPointD, NULL)
N_DEFINE_TYPE(NSize, NULL)
N_DEFINE_TYPE(NSizeF, NULL)
N_DEFINE_TYPE(NSizeD, NULL)
N_DEFINE_TYPE(NRect, NULL)
N_DEFINE_TYPE(NRectF, NULL)
N_DEFINE_TYPE(NRectD, NULL)
