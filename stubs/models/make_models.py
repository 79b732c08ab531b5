# Stand-in models: the real YuNet, SFace and FaceAttribNet files can't be had, so this script makes
# three small ONNX graphs with the same file names, inputs and outputs as the ones the app loads.
# They compute their results from the picture itself (no trained weights):
#   detector    finds one face-like blob: the part of the picture that stands out from its
#               background (the left edge, row by row), lighter or darker, whichever covers more,
#               so any skin tone is found; box from its moments, landmarks at the features darker
#               than 0.6 of the blob's mean grey (eyes, nose, mouth corners), so a turned face gives
#               a turned yaw; at most one face per picture (two faces, or a light picture, give none)
#   recognizer  traits of the aligned crop, each spread over 16 soft bins -> [1,128]: size, width
#               and height of the eyes (with brows), size and width of the mouth, dark hair around
#               the face, and, weighted less, skin colour; features are found relative to the skin
#   attributes  sigmoids of dark-pixel shares in eye/mouth regions -> [1,5]
# Run with Debian's python: /usr/bin/python3 stubs/models/make_models.py (needs python3-onnx,
# python3-numpy). The bytes are the same on every run. Test pictures: stubs/models/make_faces.py.
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../src/main/assets")


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.n, self.consts = [], [], 0, {}

    def c(self, value, dtype=np.float32):  # constant initializer; only big ones are shared
        arr = np.asarray(value, dtype)
        key = (arr.dtype.str, arr.shape, arr.tobytes())
        if arr.size <= 16 or key not in self.consts:  # OpenCV 4.9 fails on shared small ones
            self.consts[key] = "c%d" % len(self.inits)
            self.inits.append(numpy_helper.from_array(arr, self.consts[key]))
        return self.consts[key]

    def op(self, typ, *ins, out=None, **attrs):
        self.n += 1
        out = out or "%s_%d" % (typ.lower(), self.n)
        self.nodes.append(helper.make_node(typ, list(ins), [out], name="n%d" % self.n, **attrs))
        return out

    # small helpers; x stays a tensor name
    def mul(self, x, k): return self.op("Mul", x, k if isinstance(k, str) else self.c(k))
    def add(self, x, k): return self.op("Add", x, k if isinstance(k, str) else self.c(k))
    def sub(self, x, y): return self.op("Sub", x, y)
    def div(self, x, y): return self.op("Div", x, y)
    def sig(self, x, k, t): return self.op("Sigmoid", self.add(self.mul(x, k), -k * t))  # sigmoid(k(x-t))
    def rsum(self, x, axes=(2, 3)): return self.op("ReduceSum", x, axes=list(axes), keepdims=1)
    def rmean(self, x, axes=(2, 3)): return self.op("ReduceMean", x, axes=list(axes), keepdims=1)
    def conv1(self, x, w, b=None):  # 1x1 convolution, w [out, in]
        w = np.asarray(w, np.float32)[:, :, None, None]
        ins = [x, self.c(w)] + ([self.c(b)] if b is not None else [])
        return self.op("Conv", *ins, kernel_shape=[1, 1])
    def pool(self, x, k): return self.op("AveragePool", x, kernel_shape=[k, k], strides=[k, k])
    def tr(self, x, perm): return self.op("Transpose", x, perm=list(perm))
    def reshape(self, x, shape): return self.op("Reshape", x, self.c(shape, np.int64))
    def sl(self, x, a, b, axis=1):
        return self.op("Slice", x, self.c([a], np.int64), self.c([b], np.int64), self.c([axis], np.int64))

    def ramp(self, ones_row, limit):
        # [1,1,1,N] of ones -> [1,1,1,N] holding 0..N-1 (counts the ones to the left; N <= limit)
        k = np.zeros((1, 1, 1, 2 * limit + 1), np.float32)
        k[..., :limit] = 1
        return self.op("Conv", ones_row, self.c(k), kernel_shape=[1, 2 * limit + 1], pads=[0, limit, 0, limit])

    def grid(self, x, limit):
        # coordinate vectors of map x: columns [1,1,1,W] and rows [1,1,H,1]
        ones = self.conv1(x, [[0.0]], [1.0])
        cols = self.ramp(self.rmean(ones, [2]), limit)
        rows = self.tr(self.ramp(self.tr(self.rmean(ones, [3]), (0, 1, 3, 2)), limit), (0, 1, 3, 2))
        return cols, rows

    def save(self, path, inputs, outputs, doc):
        g = helper.make_graph(self.nodes, "standin", inputs, outputs, self.inits)
        m = helper.make_model(g, opset_imports=[helper.make_opsetid("", 11)], producer_name="make_models.py",
                              doc_string=doc)
        m.ir_version = 6
        onnx.checker.check_model(m)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(m.SerializeToString())
        print("%s: %d nodes, %d bytes" % (os.path.relpath(path), len(self.nodes), os.path.getsize(path)))


def detector(path):
    # OpenCV FaceDetectorYN (4.8+ format): input BGR 0..255 [1,3,H,W] (H, W padded to 32); outputs
    # cls/obj/bbox/kps per stride 8/16/32, each [1, cells, 1|1|4|10]. Only stride 32 scores: the
    # cells next to the blob centre all carry the same absolute box, and NMS keeps one.
    g = Graph()
    gray = g.conv1("input", [[0.114 / 255, 0.587 / 255, 0.299 / 255]])
    q = g.pool(gray, 4)  # work at quarter resolution
    # background: the picture's left edge, row by row (OpenCV pads only at the right and bottom);
    # the face is the part that stands out from it, lighter or darker, whichever covers more
    diff = g.sub(q, g.sl(q, 0, 1, axis=3))
    step = lambda x, k, t: g.op("Clip", g.add(g.mul(x, k), 0.5 - k * t), g.c(0.0), g.c(1.0))  # no tails
    above = step(diff, 25.0, 0.08)
    below = g.op("Mul", step(diff, -25.0, -0.08), step(q, 200.0, 0.01))  # not the black padding
    ma, mb = g.rsum(above), g.rsum(below)
    pick = g.op("Sigmoid", g.div(g.mul(g.sub(ma, mb), 20.0), g.add(g.op("Add", ma, mb), 1.0)))
    light = g.op("Add", below, g.op("Mul", pick, g.sub(above, below)))
    xs, ys = g.grid(q, 1024)
    X = g.add(g.mul(xs, 4.0), 1.5)  # full-resolution pixel centres
    Y = g.add(g.mul(ys, 4.0), 1.5)
    # blob moments: centre, semi-axes (a = 2 sigma for a filled ellipse), fill, share of picture
    mass, frac = g.rsum(light), g.rmean(light)
    den = g.add(mass, 1e-3)
    cp, rp = g.rsum(light, [2]), g.rsum(light, [3])

    def moments(prof, C):
        m1 = g.div(g.rsum(g.op("Mul", prof, C)), den)
        m2 = g.div(g.rsum(g.op("Mul", g.op("Mul", prof, C), C)), den)
        var = g.op("Relu", g.sub(m2, g.op("Mul", m1, m1)))
        return m1, g.mul(g.op("Sqrt", g.add(var, 1.0)), 2.0)
    cx, a = moments(cp, X)
    cy, b = moments(rp, Y)
    fill = g.div(g.mul(mass, 16.0 / np.pi), g.op("Mul", a, b))
    blob = g.op("Mul", g.op("Mul", g.sig(frac, 1000.0, 0.004), g.sig(frac, -40.0, 0.6)), g.sig(fill, 20.0, 0.72))
    # dark features inside the face, in bands of v (eyes, nose, mouth)
    u = g.div(g.sub(X, cx), a)
    v = g.div(g.sub(Y, cy), b)
    inside = g.sig(g.op("Add", g.op("Mul", u, u), g.op("Mul", v, v)), -30.0, 0.8)
    skin = g.add(g.div(g.rsum(g.op("Mul", light, q)), den), 1e-3)  # the face's mean grey
    dark = g.sig(g.div(q, skin), -30.0, 0.6)  # features: darker than 0.6 of the skin
    F = g.op("Mul", dark, inside)
    lo, hi = [-0.5, -0.08, 0.3], [-0.08, 0.3, 0.7]
    S = g.op("Sigmoid", g.conv1(v, [[60.0]] * 3 + [[-60.0]] * 3, [60.0 * -t for t in lo] + [60.0 * t for t in hi]))
    FB = g.op("Mul", F, g.op("Mul", g.sl(S, 0, 3), g.sl(S, 3, 6)))  # [1,3,h,w]: eye, nose, mouth bands
    dy = g.add(g.mul(b, np.array([-0.25, 0.1, 0.45], np.float32).reshape(1, 3, 1, 1)), cy)
    e = 0.05  # with no dark pixels a centroid falls back to its default point

    def centroid(Wm, defx):
        m0 = g.add(g.rsum(Wm), e)
        mx = g.op("Add", g.rsum(g.op("Mul", Wm, X)), g.mul(defx, e))
        my = g.op("Add", g.rsum(g.op("Mul", Wm, Y)), g.mul(dy, e))
        return g.div(mx, m0), g.div(my, m0)
    xc, yc = centroid(FB, g.add(g.mul(a, np.zeros((1, 3, 1, 1), np.float32)), cx))
    halves = []
    for s in (-1.0, 1.0):  # image-left / image-right half of each band, split at the band centroid
        wh = g.op("Sigmoid", g.div(g.mul(g.sub(X, xc), 30.0 * s), a))
        dx = g.add(g.mul(a, np.array([0.38 * s, 0, 0.3 * s], np.float32).reshape(1, 3, 1, 1)), cx)
        halves += list(centroid(g.op("Mul", FB, wh), dx))
    xL, yL, xR, yR = halves
    # landmarks (right eye = image-left eye, left eye, nose, right/left mouth corner), in cells of 32
    P = g.reshape(g.op("Concat", xL, yL, xR, yR, xc, yc, axis=1), [1, 18])
    Msel = np.zeros((18, 10), np.float32)
    for col, terms in enumerate([{0: 1}, {3: 1}, {6: 1}, {9: 1}, {13: 1}, {16: 1},
                                 {2: 2, 14: -1}, {5: 1}, {8: 2, 14: -1}, {11: 1}]):
        for row, k in terms.items():
            Msel[row, col] = k / 32.0
    kps = g.reshape(g.op("MatMul", P, g.c(Msel)), [1, 10, 1, 1])
    box = g.op("Concat", g.mul(cx, 1 / 32.0), g.mul(cy, 1 / 32.0),
               g.op("Log", g.mul(a, 2 / 32.0)), g.op("Log", g.mul(b, 2 / 32.0)), axis=1)
    # stride-32 cells
    p32 = g.pool(gray, 32)
    c, r = g.grid(p32, 128)

    def near(idx, centre):  # 1 in the cell holding the centre, fading to 0 one cell away
        d = g.op("Abs", g.sub(g.add(idx, 0.5), g.mul(centre, 1 / 32.0)))
        return g.op("Clip", g.add(g.mul(d, -2.0), 2.0), g.c(0.0), g.c(1.0))
    score = g.op("Mul", blob, g.op("Mul", near(c, cx), near(r, cy)))

    def cells(vec, n):  # [1,n,1,1] absolute values (in cells) -> offsets from each cell
        mx = np.zeros((1, n, 1, 1), np.float32); mx[:, 0::2] = 1
        my = np.zeros((1, n, 1, 1), np.float32); my[:, 1::2] = 1
        if n == 4: mx[:, 2:], my[:, 2:] = 0, 0
        off = g.op("Add", g.mul(c, mx), g.mul(r, my))
        return g.tr(g.reshape(g.sub(vec, off), [1, n, -1]), (0, 2, 1))
    outs = {"cls_32": g.reshape(score, [1, -1, 1]), "obj_32": g.reshape(score, [1, -1, 1]),
            "bbox_32": cells(box, 4), "kps_32": cells(kps, 10)}
    for s in (8, 16):  # no scores at the finer strides: zeros of the right shapes
        p = g.pool(gray, s)
        for name, n in (("cls", 1), ("obj", 1), ("bbox", 4), ("kps", 10)):
            z = g.conv1(p, np.zeros((n, 1)), np.zeros(n))
            outs["%s_%d" % (name, s)] = g.tr(g.reshape(z, [1, n, -1]), (0, 2, 1))
    order = ["%s_%d" % (k, s) for k in ("cls", "obj", "bbox", "kps") for s in (8, 16, 32)]
    for name in order:  # rename the final nodes to the output names OpenCV asks for
        for nd in g.nodes:
            if nd.output[0] == outs[name]:
                nd.output[0] = name
    C = {"cls": 1, "obj": 1, "bbox": 4, "kps": 10}
    g.save(path, [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, "H", "W"])],
           [helper.make_tensor_value_info(n, TensorProto.FLOAT, [1, None, C[n.split("_")[0]]]) for n in order],
           "Stand-in YuNet face detector (blob moments + dark-feature landmarks)")


def recognizer(path):
    # OpenCV FaceRecognizerSF.feature: 112x112 aligned crop (eyes near (38,52) and (74,52), mouth
    # near (56,92)), fed as [1,3,112,112] 0..255 (RGB when the caller passes BGR); output [1,128].
    # Eight traits, each spread over 16 soft bins, so that the cosine of two outputs is about the
    # mean agreement of their traits: eye size, width and height (brows make eyes "taller"), mouth
    # size and width, dark hair around the face, and, weighted less, skin colour.
    g = Graph()
    lum = g.conv1("data", [[0.299 / 255, 0.587 / 255, 0.114 / 255]])
    # features: darker than 0.55 of their surroundings (the grey closed with a 15x15 max/min
    # filter fills the eyes, brows, nose and mouth with the skin around them), for any skin tone
    grow = lambda x: g.op("MaxPool", x, kernel_shape=[15, 15], pads=[7, 7, 7, 7], strides=[1, 1])
    closed = g.mul(grow(g.mul(grow(lum), -1.0)), -1.0)
    feat = g.sig(g.div(lum, g.add(closed, 1e-3)), -30.0, 0.55)

    def box(x, r0, r1, c0, c1):
        return g.op("Slice", x, g.c([r0, c0], np.int64), g.c([r1, c1], np.int64), g.c([2, 3], np.int64))

    def moments(r0, r1, c0, c1):  # dark mass and its spread (sigma, pixels) across and down a box
        w = box(feat, r0, r1, c0, c1)
        m = g.add(g.rsum(w), 1e-3)
        out = [m]
        for coords in (np.arange(c0, c1, dtype=np.float32).reshape(1, 1, 1, -1),
                       np.arange(r0, r1, dtype=np.float32).reshape(1, 1, -1, 1)):
            m1 = g.div(g.rsum(g.mul(w, coords)), m)
            m2 = g.div(g.rsum(g.mul(w, coords * coords)), m)
            out.append(g.op("Sqrt", g.add(g.op("Relu", g.sub(m2, g.op("Mul", m1, m1))), 1.0)))
        return out
    eyes = [g.mul(g.op("Add", p, q), 0.5) for p, q in zip(moments(38, 62, 26, 50), moments(38, 62, 62, 86))]
    mouth = moments(84, 102, 28, 84)
    hair = g.sig(lum, -40.0, 0.12)  # very dark pixels above and beside the face
    hair = g.op("Add", g.op("Add", g.rsum(box(hair, 0, 20, 0, 112)), g.rsum(box(hair, 20, 80, 0, 12))),
                g.rsum(box(hair, 20, 80, 100, 112)))
    skin = g.add(g.rmean(box(lum, 18, 34, 40, 72)), 1e-3)  # forehead
    tint = g.div(g.rmean(box(g.conv1("data", [[1 / 255.0, 0, -1 / 255.0], [0, 1 / 255.0, -1 / 255.0]]), 18, 34, 40, 72)), skin)
    log = lambda x, k: g.op("Log", g.add(x, k))
    traits = [(log(eyes[0], 10.0), 3.0, 6.0, 0.2, 1.0), (g.op("Log", eyes[1]), 0.3, 2.5, 0.15, 1.0),
              (g.op("Log", eyes[2]), 0.3, 2.5, 0.15, 1.0), (log(mouth[0], 10.0), 3.0, 6.5, 0.2, 1.0),
              (g.op("Log", mouth[1]), 0.8, 3.0, 0.15, 1.0), (log(hair, 50.0), 4.0, 8.0, 0.4, 1.0),
              (g.sl(tint, 0, 1), -1.0, 1.5, 0.15, 0.6), (g.sl(tint, 1, 2), -1.0, 1.5, 0.15, 0.6)]
    bins = []
    for t, lo, hi, width, weight in traits:  # weight * exp(-((t - centre) / width)^2 / 2), 16 centres
        d = g.mul(g.add(t, -np.linspace(lo, hi, 16, dtype=np.float32).reshape(1, 16, 1, 1)), 1 / width)
        bins.append(g.mul(g.op("Exp", g.mul(g.op("Mul", d, d), -0.5)), weight))
    g.reshape(g.op("Concat", *bins, axis=1), [1, 128])
    g.nodes[-1].output[0] = "fc1"
    g.save(path, [helper.make_tensor_value_info("data", TensorProto.FLOAT, [1, 3, 112, 112])],
           [helper.make_tensor_value_info("fc1", TensorProto.FLOAT, [1, 128])],
           "Stand-in SFace recognizer (eye, mouth and hair traits, skin colour)")


def attributes(path):
    # ONNX Runtime, FaceAttributeDetector: "image" [1,3,128,128] RGB 0..1 (letterboxed padded face
    # crop) -> "probability" [1,5] = left eye open, right eye open, eyeglasses, mask, sunglasses.
    # Each is a sigmoid of the share of dark pixels (8x8 cells) in a region of the crop.
    g = Graph()
    dark = g.sig(g.conv1("image", [[0.299, 0.587, 0.114]]), -30.0, 0.35)
    cells = g.reshape(g.pool(dark, 8), [1, 256])
    regions = [  # rows, cols (of the 16x16 cells of 8 pixels), gain, threshold
        ((6, 8), (8, 12), 60.0, 0.04),    # left eye open: dark in the image-right eye box
        ((6, 8), (4, 8), 60.0, 0.04),     # right eye open: image-left eye box
        ((6, 8), (4, 12), 50.0, 0.15),    # eyeglasses: frames darken the eye band
        ((10, 12), (6, 10), -40.0, 0.04), # mask: no dark mouth
        ((6, 8), (4, 12), 50.0, 0.23)]    # sunglasses: a mostly dark eye band
    Wm, bias = np.zeros((256, 5), np.float32), np.zeros(5, np.float32)
    for i, ((r0, r1), (c0, c1), k, t) in enumerate(regions):
        m = np.zeros((16, 16), np.float32); m[r0:r1, c0:c1] = 1.0 / ((r1 - r0) * (c1 - c0))
        Wm[:, i], bias[i] = k * m.reshape(-1), -k * t
    g.op("Sigmoid", g.add(g.op("MatMul", cells, g.c(Wm)), bias), out="probability")
    g.save(path, [helper.make_tensor_value_info("image", TensorProto.FLOAT, [1, 3, 128, 128])],
           [helper.make_tensor_value_info("probability", TensorProto.FLOAT, [1, 5])],
           "Stand-in face attribute net (dark-pixel shares)")


detector(os.path.join(ROOT, "models/face_detection_yunet_2026may.onnx"))
recognizer(os.path.join(ROOT, "models/face_recognition_sface_2021dec.onnx"))
attributes(os.path.join(ROOT, "face_attrib_net.onnx"))
